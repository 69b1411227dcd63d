/*
 * Tests AgentLsrServiceClient and WebSocketLsrServiceClient against two fake listener services on
 * the engine's bus. agentLsr replies only when the AimOutMessage asks for a reply, and wsAccess
 * replies only when the message has a request id; both add every message they get to the static
 * RECEIVED queue. Each test clears the queue and enters trade P001/T001. Push calls are checked by
 * the message that arrives, and future calls by waiting on the ResponseFuture returned as the
 * first output parameter.
 */
package cn.com.drabevia.afa.jcomponent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import cn.com.drabevia.afa.aim.connector.aim.ProtocolType;
import cn.com.drabevia.afa.bus.LocalMessageBus;
import cn.com.drabevia.afa.bus.message.AimOutMessage;
import cn.com.drabevia.afa.bus.message.Message;
import cn.com.drabevia.afa.bus.message.WebSocketOutMessage;
import cn.com.drabevia.afa.svc.future.ResponseFuture;
import cn.com.drabevia.afa.svc.javaengine.JavaEngine;
import cn.com.drabevia.afa.svc.javaengine.TCResult;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * AgentLsrServiceClient and WebSocketLsrServiceClient sending to listener services registered with the
 * engine stand-in; a service answers every message that wants a reply.
 */
public class LsrServiceClientTest {
	/**
	 * Shared by both fake services and cleared before each test, so received() sees only this
	 * test's messages, in arrival order.
	 */
	private static final BlockingQueue<Message> RECEIVED = new LinkedBlockingQueue<Message>();
	private static JavaEngine engine;

	@BeforeClass
	public static void startEngine() {
		engine = new JavaEngine(13);
		final LocalMessageBus bus = engine.getSvc().getBus();
		engine.getSvc().registerService("agentLsr", message -> {
			RECEIVED.add(message);
			if (((AimOutMessage) message).isNeedReply()) {
				// The reply echoes the target and the JSON, for example "done dev2:{\"q\":1}", so
				// each test can tell which call was answered.
				bus.reply(message, "done " + message.getProperty("to") + ":" + message.getProperty("jsonContents"));
			}
		});
		engine.getSvc().registerService("wsAccess", message -> {
			RECEIVED.add(message);
			// Only the request-style calls carry a request id, so plain pushes get no reply.
			if (message.getRequestId() != null) {
				bus.reply(message, "pushed " + ((WebSocketOutMessage) message).getJson());
			}
		});
	}

	@AfterClass
	public static void stopEngine() {
		engine.shutdown();
	}

	@Before
	public void enterTrade() {
		RECEIVED.clear();
		engine.enter("P001", "T001");
	}

	@After
	public void exitTrade() {
		engine.exit();
	}

	private static Message received() throws InterruptedException {
		// Waits at most five seconds and returns null if nothing arrived.
		return RECEIVED.poll(5, TimeUnit.SECONDS);
	}

	private static Object reply(TCResult result) throws Exception {
		// Passing the error message as the assertion text shows why a call failed before the
		// future is touched.
		assertEquals(result.getErrorMsg(), 1, result.getStatus());
		// Blocks up to five seconds for the service's reply; a missing reply fails with a
		// TimeoutException.
		return ((ResponseFuture) result.getOutputParams().get(0)).get(5, TimeUnit.SECONDS);
	}

	@Test
	public void testAgentPush() throws Exception {
		assertEquals(1, AgentLsrServiceClient.pushRequestToAim("agentLsr", "dev1", "P001", "T001", (byte) 1, "{\"a\":1}").getStatus());
		Message message = received();
		assertEquals("dev1", message.getProperty("to"));
		assertEquals("{\"a\":1}", message.getProperty("jsonContents"));
		assertEquals(ProtocolType.REQUEST.getValue(), message.getProperty("protocolType"));
		// A plain push does not ask for a reply.
		assertEquals(false, ((AimOutMessage) message).isNeedReply());
		assertEquals(1, AgentLsrServiceClient.pushControlToAim("agentLsr", "dev1", "P001", "T001", (byte) 1, "{}").getStatus());
		assertEquals(ProtocolType.CONTROL.getValue(), received().getProperty("protocolType"));
		assertEquals(1, AgentLsrServiceClient.pushReportToAim("agentLsr", "dev1", "P001", "T001", (byte) 1, "{}").getStatus());
		assertEquals(ProtocolType.REPORT.getValue(), received().getProperty("protocolType"));
		// An agent service name that is not registered gives ERR_HANDLING.
		assertEquals("ERR_HANDLING", AgentLsrServiceClient.pushRequestToAim("noLsr", "dev1", "P001", "T001", (byte) 1, "{}").getErrorCode());
	}

	@Test
	public void testAgentFutures() throws Exception {
		assertEquals("done dev2:{\"q\":1}", reply(AgentLsrServiceClient.asyncRequestForFuture("agentLsr", "P001", "T001", (byte) 0, "dev2", "{\"q\":1}", 2000)));
		// The future call marks its message as needing a reply, which is what makes agentLsr
		// answer.
		assertEquals(true, ((AimOutMessage) received()).isNeedReply());
		assertEquals("done dev3:{}", reply(AgentLsrServiceClient.builtinAsyncControl("agentLsr", "P001", "T001", (byte) 0, "dev3", "{}", 2000)));
		assertEquals(ProtocolType.CONTROL.getValue(), received().getProperty("protocolType"));
		assertEquals("ERR_HANDLING", AgentLsrServiceClient.asyncControlForFuture("noLsr", "P001", "T001", (byte) 0, "dev3", "{}", 2000).getErrorCode());
	}

	@Test
	public void testWebSocket() throws Exception {
		TCResult pushed = WebSocketLsrServiceClient.pushRequest("wsAccess", "{\"Id\":\"w1\",\"msg\":\"hi\"}");
		assertEquals(1, pushed.getStatus());
		// A push returns a null in place of a future.
		assertNull(pushed.getOutputParams().get(0));
		Message message = received();
		assertEquals("{\"Id\":\"w1\",\"msg\":\"hi\"}", ((WebSocketOutMessage) message).getJson());
		assertNull(message.getRequestId());

		assertEquals("pushed {\"Id\":\"w2\"}", reply(WebSocketLsrServiceClient.asyncRequest("wsAccess", "{\"Id\":\"w2\"}", 2000)));
		// The request id is taken from the JSON's Id field, here "w2".
		assertEquals("w2", received().getRequestId());
		assertEquals("pushed {\"Id\":\"w3\"}", reply(WebSocketLsrServiceClient.builtinAsyncRequest("wsAccess", "{\"Id\":\"w3\"}", 2000)));

		// JSON with no Id field and a WebSocket service name that is not registered both give
		// ERR_AGR, unlike the agent client's ERR_HANDLING.
		assertEquals("ERR_AGR", WebSocketLsrServiceClient.asyncRequest("wsAccess", "{\"msg\":\"no id\"}", 2000).getErrorCode());
		assertEquals("ERR_AGR", WebSocketLsrServiceClient.pushRequest("noWs", "{\"Id\":\"w4\"}").getErrorCode());
	}
}
