/*
 * Drives TcpClient.exchange and commToCama against loopback peers that each accept one connection,
 * record exactly the bytes they expect and optionally answer. The options list decides how the
 * length head is written and read. Each test therefore pairs a hand-built reply with the outgoing
 * bytes it expects, which sent() returns or gives null after five seconds.
 */
package cn.com.drabevia.afa.jcomponent;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import cn.com.drabevia.afa.svc.javaengine.TCResult;
import cn.com.drabevia.afa.svc.javaengine.context.JavaList;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

public class TcpClientTest {
	private final List<ServerSocket> servers = new ArrayList<ServerSocket>();
	private final BlockingQueue<byte[]> received = new LinkedBlockingQueue<byte[]>();

	/** A loopback peer that reads expect bytes, keeps them and answers with answer (if any). */
	private int peer(final int expect, final byte[] answer) throws IOException {
		final ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		servers.add(server);
		new Thread(() -> {
			try (Socket socket = server.accept()) {
				InputStream in = socket.getInputStream();
				byte[] got = new byte[expect];
				// readFully waits for exactly expect bytes; if the client sends fewer, nothing is
				// queued and sent() returns null.
				new DataInputStream(in).readFully(got);
				received.add(got);
				if (answer != null) {
					socket.getOutputStream().write(answer);
				}
				// Blocking on one more read keeps the socket open until the client closes it, so
				// the answer is not cut off by an early close.
				in.read();
			} catch (IOException e) {
				// the client went away
			}
		}).start();
		return server.getLocalPort();
	}

	@After
	public void closePeers() throws IOException {
		for (ServerSocket server : servers) {
			server.close();
		}
	}

	/**
	 * Items in order: head mode, text head width, whether the length counts the head, and whether
	 * a reply is read.
	 */
	private static JavaList options(int mode, int width, int contain, int reply) {
		return new JavaList(new Object[] { mode, width, contain, reply });
	}

	private byte[] sent() throws InterruptedException {
		return received.poll(5, TimeUnit.SECONDS);
	}

	@Test
	public void exchangeWithTextHead() throws Exception {
		int port = peer(13, "00000010ab".getBytes());
		// The head counts itself, so 8 + 5 = 13 is sent as "00000013hello". The reply head
		// 00000010 leaves 10 - 8 = 2 body bytes, "ab".
		TCResult result = TcpClient.exchange("127.0.0.1", port, 5, "hello".getBytes(), options(0, 8, 1, 1));
		assertEquals(1, result.getStatus());
		assertArrayEquals("ab".getBytes(), (byte[]) result.getOutputParams().get(0));
		assertArrayEquals("00000013hello".getBytes(), sent());
	}

	@Test
	public void exchangeWithBinaryHeads() throws Exception {
		int port = peer(9, new byte[] { 0, 0, 0, 2, 'o', 'k' });
		// Mode 1 uses a four-byte binary length that excludes the head: 5 for hello, 2 for ok.
		TCResult result = TcpClient.exchange("127.0.0.1", port, 5, "hello".getBytes(), options(1, 0, 0, 1));
		assertArrayEquals("ok".getBytes(), (byte[]) result.getOutputParams().get(0));
		assertArrayEquals(new byte[] { 0, 0, 0, 5, 'h', 'e', 'l', 'l', 'o' }, sent());

		port = peer(7, new byte[] { 0, 4, 'o', 'k' });
		// Mode 2 uses a two-byte head that counts itself: 2 + 5 = 7 sent, and 4 - 2 = 2 reply
		// bytes.
		result = TcpClient.exchange("127.0.0.1", port, 5, "hello".getBytes(), options(2, 0, 1, 1));
		assertArrayEquals("ok".getBytes(), (byte[]) result.getOutputParams().get(0));
		assertArrayEquals(new byte[] { 0, 7, 'h', 'e', 'l', 'l', 'o' }, sent());
	}

	@Test
	public void exchangeWithoutHeadSendsTheBodyAlone() throws Exception {
		int port = peer(5, null);
		// Mode 3 sends the bare body, and reply 0 skips reading, so there are no output params.
		TCResult result = TcpClient.exchange("127.0.0.1", port, 5, "hello".getBytes(), options(3, 0, 0, 0));
		assertEquals(1, result.getStatus());
		assertNull(result.getOutputParams());
		assertArrayEquals("hello".getBytes(), sent());
	}

	@Test
	public void silentPeerTimesOutAndClosedPortFailsToConnect() throws Exception {
		int port = peer(13, null);
		// The peer reads but never answers, so the timeout of 1 gives status 2 with TIMEOUT.
		TCResult result = TcpClient.exchange("127.0.0.1", port, 1, "hello".getBytes(), options(0, 8, 1, 1));
		assertEquals(2, result.getStatus());
		assertEquals(ErrorCode.TIMEOUT, result.getErrorCode());

		// Binding and then closing a socket gives a port with no listener, so connecting fails
		// with CONN.
		ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		closed.close();
		result = TcpClient.exchange("127.0.0.1", closed.getLocalPort(), 1, "hello".getBytes(), options(0, 8, 1, 1));
		assertEquals(ErrorCode.CONN, result.getErrorCode());
	}

	@Test
	public void commToCamaSendsTheEncodedText() throws Exception {
		byte[] gbk = "交易".getBytes("GBK");
		int port = peer(gbk.length, null);
		// The text is encoded in the named charset and sent with no head, so the peer expects the
		// GBK byte count.
		assertEquals(1, TcpClient.commToCama("127.0.0.1", port, 5, "GBK", "交易").getStatus());
		assertArrayEquals(gbk, sent());
	}
}
