/*
 * Checks that DelaySchedClient.call turns its arguments into one message for the named delay
 * service, and that bad arguments are refused. Each test records that service through EngineRule,
 * so env.received holds exactly what the component sent.
 */
package cn.com.drabevia.afa.jcomponent;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import cn.com.drabevia.afa.bus.message.Message;
import cn.com.drabevia.afa.svc.javaengine.context.JavaList;

import org.junit.Rule;
import org.junit.Test;

public class DelaySchedClientTest {
	@Rule
	public final EngineRule env = new EngineRule();

	@Test
	public void handsTheDelayedSendToTheService() {
		env.record("delay");
		JavaList address = new JavaList(new Object[] { "127.0.0.1", 9000 });
		JavaList mctc = new JavaList(new Object[] { "app", "onError" });
		// The address list gives host and port, the 3 comes back as delayTime, tc is the second
		// item of the mctc list, and errorPacket must arrive as an empty array.
		assertEquals(1, DelaySchedClient.call("delay", address, "pkt".getBytes(), 3, 2, 1, true, mctc, null).getStatus());
		Message sent = env.received.get(0);
		assertEquals("127.0.0.1", sent.getProperty("host"));
		assertEquals(9000, sent.getProperty("port"));
		assertEquals(3, sent.getProperty("delayTime"));
		assertArrayEquals("pkt".getBytes(), (byte[]) sent.getProperty("outPacket"));
		assertArrayEquals(new byte[0], (byte[]) sent.getProperty("errorPacket"));
		assertEquals("onError", sent.getProperty("tc"));
	}

	@Test
	public void badAddressOrTradeIsRejected() {
		env.record("delay2");
		JavaList wrongPort = new JavaList(new Object[] { "127.0.0.1", "9000" });
		// A port given as the String "9000" instead of an Integer is an argument error.
		assertEquals(ErrorCode.AGR, DelaySchedClient.call("delay2", wrongPort, null, 0, 1, 0, false, null, null).getErrorCode());
		JavaList address = new JavaList(new Object[] { "127.0.0.1", 9000 });
		// With the flag true, an empty mctc list is also an argument error.
		assertEquals(ErrorCode.AGR, DelaySchedClient.call("delay2", address, null, 0, 1, 0, true, new JavaList(), null).getErrorCode());
		assertEquals(ErrorCode.AGR, DelaySchedClient.call("no-such-delay", address, null, 0, 1, 0, false, null, null).getErrorCode());
		// Nothing received means each of the three calls was rejected before sending.
		assertEquals(0, env.received.size());
	}
}
