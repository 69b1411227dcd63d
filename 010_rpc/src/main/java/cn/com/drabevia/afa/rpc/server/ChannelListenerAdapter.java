/*
 * No-op IChannelListener, so a subclass overrides only what it needs.
 */
package cn.com.drabevia.afa.rpc.server;

public class ChannelListenerAdapter implements IChannelListener{
	@Override
	public void closed(String channelId) {
		// default do nothing.
	}
}
