/*
 * Stand-in for the platform's IMessageBus: carries messages between the devices (hub, modules,
 * services) of a workgroup.
 */
package cn.com.drabevia.afa.bus;

import cn.com.drabevia.afa.bus.message.Message;

public interface IMessageBus {
	void sendMessage(Message message) throws MessageBusException;
}
