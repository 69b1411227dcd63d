/*
 * Part of the in-JVM message bus stand-in: the receiver registered for one device (a service, the hub).
 */
package cn.com.drabevia.afa.bus;

import cn.com.drabevia.afa.bus.message.Message;

public interface MessageHandler {
	void onMessage(Message message) throws Exception;
}
