/*
 * Runs LongSocketClient's request and send against a service played in @Before. request must
 * return the reply bytes and send only status 1. A reply carrying an exception must become a
 * HANDLING error with that exception's message.
 */
package cn.com.drabevia.afa.jcomponent;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import cn.com.drabevia.afa.bus.message.GenericOutMessage;
import cn.com.drabevia.afa.bus.message.MessageFactory;
import cn.com.drabevia.afa.svc.javaengine.TCResult;

import java.io.IOException;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

public class LongSocketClientTest {
	@Rule
	public final EngineRule env = new EngineRule();

	/** Plays the long-connection socket service: a request is echoed, a send acknowledged, "down" fails. */
	@Before
	public void socketService() {
		env.service("long", msg -> {
			byte[] data = (byte[]) msg.getData();
			GenericOutMessage reply = MessageFactory.createGenericOutMessage();
			// The payload "down" makes the service answer with an exception instead of data.
			if ("down".equals(new String(data))) {
				reply.setException(new IOException("peer closed"));
			} else {
				// Only actionType 1 gets its data echoed. The echo asserted for request means
				// request sends that value, while send gets a reply with no data.
				reply.setData(Integer.valueOf(1).equals(msg.getProperty("actionType")) ? ("echo " + new String(data)).getBytes() : null);
			}
			env.reply(msg, reply);
		});
	}

	@Test
	public void requestAndSend() throws Exception {
		assertArrayEquals("echo hi".getBytes(), (byte[]) LongSocketClient.request("long", "hi".getBytes(), 2000).getOutputParams().get(0));
		assertEquals(1, LongSocketClient.send("long", "hi".getBytes(), 2000).getStatus());
	}

	@Test
	public void failedSendIsHandlingError() {
		TCResult result = LongSocketClient.request("long", "down".getBytes(), 2000);
		assertEquals(ErrorCode.HANDLING, result.getErrorCode());
		assertEquals("peer closed", result.getErrorMsg());
	}
}
