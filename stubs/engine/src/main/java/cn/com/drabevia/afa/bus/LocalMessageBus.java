/*
 * Stand-in for the platform's message bus: a plain in-JVM bus. A message goes to the handler
 * registered for its destination device. A message to a device without handler that is not a service
 * (a module or hub waiting for replies) is a reply: it completes the ResponseFuture registered under
 * its request id. Anything else cannot be delivered (MessageBusException). When a handler fails, the
 * future waiting under the message's request id gets the failure; without one it is only logged, as
 * the sender of a bus message does not hear of the receiver's errors.
 */
package cn.com.drabevia.afa.bus;

import cn.com.drabevia.afa.bus.message.Message;
import cn.com.drabevia.afa.bus.message.MessageFactory;
import cn.com.drabevia.afa.bus.message.ResponseMessage;
import cn.com.drabevia.afa.core.device.VDService;
import cn.com.drabevia.afa.core.device.VirtualDevice;
import cn.com.drabevia.afa.svc.future.ResponseFuture;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocalMessageBus implements IMessageBus {
	private static final Logger logger = LoggerFactory.getLogger(LocalMessageBus.class);

	// devices are canonical (DeviceFactory) and have no equals, so this is keyed by identity
	private final Map<VirtualDevice, MessageHandler> handlers = new ConcurrentHashMap<VirtualDevice, MessageHandler>();

	public void register(VirtualDevice device, MessageHandler handler) {
		handlers.put(device, handler);
	}

	public void unregister(VirtualDevice device) {
		handlers.remove(device);
	}

	@Override
	public void sendMessage(Message message) throws MessageBusException {
		if (message == null) {
			throw new MessageBusException("Message is null");
		}
		VirtualDevice destination = message.getDestinationDevice();
		if (destination == null) {
			throw new MessageBusException("No destination device: " + message);
		}
		MessageHandler handler = handlers.get(destination);
		if (handler != null) {
			try {
				handler.onMessage(message);
			} catch (Exception e) {
				if (ResponseFuture.isWaiting(message.getRequestId())) {
					ResponseFuture.exceptionCaught(message.getRequestId(), e);
				} else {
					logger.error("Handler of " + destination + " failed on " + message, e);
				}
			}
			return;
		}
		if (!(destination instanceof VDService) && ResponseFuture.responseReceived(message.getRequestId(), message.getReplyValue())) {
			return;
		}
		throw new MessageBusException("No receiver at " + destination + " for " + message);
	}

	/** Sends data back to the sender of request as a ResponseMessage under the request's id. */
	public void reply(Message request, Object data) throws MessageBusException {
		ResponseMessage response = MessageFactory.createResponseMessage();
		response.setSourceDevice(request.getDestinationDevice());
		response.setDestinationDevice(request.getSourceDevice());
		response.setSessionID(request.getRequestId());
		response.setData(data);
		sendMessage(response);
	}
}
