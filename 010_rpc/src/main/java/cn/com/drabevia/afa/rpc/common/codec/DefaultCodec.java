/*
 * Builds a new encoder and decoder on each call, both carrying the side flag. The flag is false
 * until setClientSide(true), which must come before the getters.
 */
package cn.com.drabevia.afa.rpc.common.codec;

import io.netty.channel.ChannelHandler;

public class DefaultCodec implements ICodec {
    private boolean clientSide;
    
    public ChannelHandler getEncoder() {
        return new DefaultEncoder(clientSide);
    }

    public ChannelHandler getDecoder() {
        // A fresh decoder per call matters because each DefaultDecoder keeps its own magicChecked
        // state across reads.
        return new DefaultDecoder(clientSide);
    }

    public void setClientSide(boolean clientSide) {
        this.clientSide = clientSide;
    }
}
