/*
 * Checks that WebSocketCaller reports outcomes in its output values instead of as failed results.
 * The first output is a success flag and the second an error code string or null. push adds a
 * third: the service's response or the error text.
 */
package cn.com.drabevia.afa.jcomponent;

import static org.junit.Assert.assertEquals;

import cn.com.drabevia.afa.bus.message.GenericOutMessage;
import cn.com.drabevia.afa.bus.message.MessageFactory;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

public class WebSocketCallerTest {
	@Rule
	public final EngineRule env = new EngineRule();

	/** Plays the WebSocket service: it listens on port 8443 and knows device dev-1. */
	@Before
	public void webSocketService() {
		env.service("ws", msg -> {
			GenericOutMessage reply = MessageFactory.createGenericOutMessage();
			// isLocalAddress is true only when the port it is given matches this 8443.
			if ("getPort".equals(msg.getProperty("action"))) {
				reply.setProperty("port", 8443);
			} else if ("dev-1".equals(msg.getProperty("deviceID"))) {
				reply.setProperty("response", "ack:" + msg.getProperty("data"));
			} else {
				reply.setProperty("exception", "device not connected");
			}
			env.reply(msg, reply);
		});
	}

	@Test
	public void isLocalAddress() throws Exception {
		String host = InetAddress.getLocalHost().getHostAddress();
		// The local host's address with the matching port is local. Port 9000 gives false with
		// ERR_HANDLING, and a null service name gives ERR_AGR.
		assertEquals(Arrays.asList(true, null), first2(WebSocketCaller.isLocalAddress("ws", host, 8443).getOutputParams()));
		assertEquals(Arrays.asList(false, "ERR_HANDLING"), first2(WebSocketCaller.isLocalAddress("ws", host, 9000).getOutputParams()));
		assertEquals(Arrays.asList(false, "ERR_AGR"), first2(WebSocketCaller.isLocalAddress(null, host, 8443).getOutputParams()));
	}

	@Test
	public void push() {
		assertEquals(Arrays.asList(true, null, "ack:hi"), WebSocketCaller.push("ws", "dev-1", "hi").getOutputParams());
		assertEquals(Arrays.asList(false, "ERR_HANDLING", "device not connected"), WebSocketCaller.push("ws", "dev-2", "hi").getOutputParams());
		// Null push data is refused with ERR_AGR, and the message text comes as the third output.
		assertEquals(Arrays.asList(false, "ERR_AGR", "pushData cannot be null"), WebSocketCaller.push("ws", "dev-1", null).getOutputParams());
	}

	/**
	 * subList throws if fewer than two outputs come back.
	 */
	private static List<?> first2(List<?> outputs) {
		return outputs.subList(0, 2);
	}
}
