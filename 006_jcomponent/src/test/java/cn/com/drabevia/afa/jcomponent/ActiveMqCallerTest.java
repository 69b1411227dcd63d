package cn.com.drabevia.afa.jcomponent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import cn.com.drabevia.afa.bus.message.Message;
import cn.com.drabevia.afa.svc.javaengine.TCResult;

import org.junit.Rule;
import org.junit.Test;

public class ActiveMqCallerTest {
	@Rule
	public final EngineRule env = new EngineRule();

	@Test
	public void syncCallGetsTheBrokersReply() {
		// plays the ActiveMQ out-service: the reply to a request, or the broker's error
		env.service("amq", msg -> {
			String packet = (String) msg.getProperty("outPacket");
			env.replyData(msg, packet.equals("bad") ? new IllegalStateException("broker down") : packet.toUpperCase() + "/" + msg.getProperty("timeout"));
		});
		assertEquals("HELLO/2000", ActiveMqCaller.outCallSync("amq", "m1", "c1", 2000, "hello").getOutputParams().get(0));
		TCResult failed = ActiveMqCaller.outCallSync("amq", "m1", "c1", 2000, "bad");
		assertEquals(ErrorCode.HANDLING, failed.getErrorCode());
		assertEquals("broker down", failed.getErrorMsg());
		assertEquals(ErrorCode.AGR, ActiveMqCaller.outCallSync("no-such-amq", "m1", "c1", 100, "x").getErrorCode());
	}

	@Test
	public void asyncCallIsOneWay() {
		env.record("amq-out");
		assertEquals(1, ActiveMqCaller.outCallASync("amq-out", "hi", "c9", null).getStatus());
		Message sent = env.received.get(0);
		assertEquals(1, sent.getProperty("syncAsyncMode"));
		assertEquals("c9", sent.getProperty("JMSCorrelationID"));
		assertEquals(null, sent.getProperty("JMSMessageID"));
	}

	@Test
	public void requestIdsDifferFromMqCallers() {
		// both counters start at 1 in a JVM, so a shared id prefix let the replies of the two
		// classes' first calls (and every later pair at equal counts) cross
		env.record("amq-ids");
		ActiveMqCaller.outCallASync("amq-ids", "a", null, null);
		MqCaller.outCallAsync("amq-ids", "m", "c", "b", 0, null, null);
		String amqId = env.received.get(0).getRequestId();
		String mqId = env.received.get(1).getRequestId();
		assertNotEquals(amqId.replaceAll("\\d+$", ""), mqId.replaceAll("\\d+$", ""));
	}
}
