/*
 * Tests TradeResponseSender.sendResponseBySocket against a LoopbackPeer that reads one frame of
 * FRAME's length, records it and answers with a length-prefixed reply. The shared send helper
 * checks that the exact expected bytes arrived, then returns the TCResult so each test can check
 * how the reply maps to status and error fields.
 */
package cn.com.drabevia.afa.jcomponent;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import cn.com.drabevia.afa.svc.javaengine.TCResult;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

/**
 * sendResponseBySocket against a loopback peer speaking the 0xAFEA frame: it checks the frame and
 * answers a 4-byte length and a status byte (1 OK) with an optional gbk error text.
 */
public class TradeResponseSenderTest {

	/**
	 * Expected frame for serial "123" and body "hello": the 10 after the marker is 2 + 3 + 5,
	 * covering the two-byte serial length 3, "123" and "hello".
	 */
	private static final byte[] FRAME = { (byte) 0xAF, (byte) 0xEA, 0, 0, 0, 10, 0, 3, '1', '2', '3', 'h', 'e', 'l', 'l', 'o' };

	private static TCResult send(byte[] reply) throws Exception {
		AtomicReference<byte[]> received = new AtomicReference<byte[]>();
		TCResult result;
		// The handler reads the whole frame before replying and writes the reply's length as a
		// 4-byte int ahead of its bytes.
		try (LoopbackPeer peer = new LoopbackPeer((in, out) -> {
			byte[] frame = new byte[FRAME.length];
			in.readFully(frame);
			received.set(frame);
			out.writeInt(reply.length);
			out.write(reply);
		})) {
			result = TradeResponseSender.sendResponseBySocket("127.0.0.1", peer.port(), 5, "123", "hello".getBytes());
		}
		assertArrayEquals(FRAME, received.get());
		return result;
	}

	@Test
	public void testSendResponseBySocket() throws Exception {
		assertEquals(1, send(new byte[] { 1 }).getStatus());
	}

	@Test
	public void testRemoteError() throws Exception {
		byte[] text = "流水重复".getBytes("gbk");
		// The first byte is left 0 by array default, so it acts as a non-OK status followed by the
		// gbk error text.
		byte[] reply = new byte[1 + text.length];
		System.arraycopy(text, 0, reply, 1, text.length);
		TCResult result = send(reply);
		assertEquals(0, result.getStatus());
		assertEquals("ERR_REMO", result.getErrorCode());
		assertEquals("流水重复", result.getErrorMsg());

		// An empty reply with no status byte still yields status 0 and ERR_REMO.
		TCResult empty = send(new byte[0]);
		assertEquals(0, empty.getStatus());
		assertEquals("ERR_REMO", empty.getErrorCode());
	}
}
