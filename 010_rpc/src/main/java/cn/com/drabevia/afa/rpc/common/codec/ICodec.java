/*
 * Supplies Netty encoder and decoder handlers for the side selected by setClientSide.
 */
package cn.com.drabevia.afa.rpc.common.codec;

import io.netty.channel.ChannelHandler;

public interface ICodec {

    ChannelHandler getEncoder();

    ChannelHandler getDecoder();
    
    void setClientSide(boolean clientSide);
}
