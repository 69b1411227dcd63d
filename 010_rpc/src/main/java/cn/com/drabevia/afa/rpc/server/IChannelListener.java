/*
 * Callback receiving the id of a channel that has closed.
 */
package cn.com.drabevia.afa.rpc.server;

public interface IChannelListener{
	void closed(String channelId);
}
