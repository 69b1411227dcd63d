package cn.com.drabevia.afa.jcomponent;

import cn.com.drabevia.afa.bus.MessageBusException;
import cn.com.drabevia.afa.bus.MessageHandler;
import cn.com.drabevia.afa.bus.message.GenericOutMessage;
import cn.com.drabevia.afa.bus.message.Message;
import cn.com.drabevia.afa.bus.message.MessageFactory;
import cn.com.drabevia.afa.svc.javaengine.JavaEngine;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.rules.ExternalResource;

/**
 * A stand-in Java engine whose trade context (app/test) is bound to the test thread, as for a
 * component called from a trade script. Tests register the platform services the components talk
 * to; their handlers play those services.
 */
public class EngineRule extends ExternalResource {
	static final String MC = "app";

	JavaEngine engine;
	/** Every message the services registered through record() received. */
	final List<Message> received = new CopyOnWriteArrayList<Message>();

	@Override
	protected void before() {
		engine = new JavaEngine(1);
		engine.enter(MC, "test");
	}

	@Override
	protected void after() {
		engine.exit();
		engine.shutdown();
	}

	void service(String identifier, MessageHandler handler) {
		engine.getSvc().registerService(identifier, handler);
	}

	/** A service that only records what it receives. */
	void record(String identifier) {
		service(identifier, new MessageHandler() {
			@Override
			public void onMessage(Message message) {
				received.add(message);
			}
		});
	}

	/** Answers request with a GenericOutMessage under its request id. */
	void reply(Message request, GenericOutMessage reply) throws MessageBusException {
		reply.setRequestId(request.getRequestId());
		reply.setSourceDevice(request.getDestinationDevice());
		reply.setDestinationDevice(request.getSourceDevice());
		engine.getSvc().getBus().sendMessage(reply);
	}

	/** Answers request with a GenericOutMessage holding one property. */
	void reply(Message request, String property, Object value) throws MessageBusException {
		GenericOutMessage reply = MessageFactory.createGenericOutMessage();
		reply.setProperty(property, value);
		reply(request, reply);
	}

	/** Answers request with a ResponseMessage: its waiting future gets data. */
	void replyData(Message request, Object data) throws MessageBusException {
		engine.getSvc().getBus().reply(request, data);
	}
}
