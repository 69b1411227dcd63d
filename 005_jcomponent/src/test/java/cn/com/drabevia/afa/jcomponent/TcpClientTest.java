/*
 * Checks TcpClient's framing by running it against a LoopbackPeer, a local server whose handler
 * reads the raw request and writes a fixed reply. The exchange helper sends hello with a
 * four-number option list. Once the peer is closed, it compares the bytes the peer read with the
 * expected frame, and each test then reads the returned TCResult. The option lists cover a decimal
 * length header, a header counted in its own length, two- and four-byte binary headers, no reply
 * and no header, while commToCama sends encoded text with no frame.
 */
package cn.com.drabevia.afa.jcomponent;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import cn.com.drabevia.afa.svc.javaengine.TCResult;
import cn.com.drabevia.afa.svc.javaengine.context.JavaList;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

/**
 * TcpClient against a loopback peer that checks the framed request and answers with a framed reply
 * in the same header convention.
 */
public class TcpClientTest
{
	/**
	 * Joins the parts into one array, encoding each String as GBK and casting any other part to a
	 * byte array, so headers and text mix in one call: bytes(new byte[] { 0, 5 }, "hello") gives
	 * seven bytes.
	 */
	private static byte[] bytes(Object... parts) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (Object part : parts)
			out.write(part instanceof String ? ((String) part).getBytes("gbk") : (byte[]) part);
		return out.toByteArray();
	}

	/** Sends "hello" with options; the peer must receive request, then answers reply. */
	private static TCResult exchange(Object[] options, byte[] request, byte[] reply) throws Exception
	{
		AtomicReference<byte[]> received = new AtomicReference<byte[]>();
		TCResult result;
		try (LoopbackPeer peer = new LoopbackPeer((in, out) -> {
			// The peer reads exactly the expected request length, so a shorter request leaves it
			// blocked and bytes past that length are not read or checked.
			byte[] got = new byte[request.length];
			in.readFully(got);
			received.set(got);
			out.write(reply);
		}))
		{
			result = TcpClient.exchange("127.0.0.1", peer.port(), 5, "hello".getBytes(), new JavaList(options));
		}
		// Checked only after try-with-resources has closed the peer; if the handler never read,
		// received is still null and this fails.
		assertArrayEquals(request, received.get());
		return result;
	}

	@Test
	public void test() throws Exception
	{
		TCResult result = exchange(new Object[] { 0, 5, 0, 1 }, bytes("00005hello"), bytes("00005world"));
		assertEquals("world", new String((byte[]) result.getOutputParams().get(0)));
	}

	@Test
	public void testLengthIncludingHeader() throws Exception
	{
		// With the third option 1 the header counts itself: 5 header digits plus 5 body bytes
		// gives 00010. In the four-byte case, 9 is 4 + 5 for hello and the reply's 7 is 4 + 3 for
		// abc.
		TCResult decimal = exchange(new Object[] { 0, 5, 1, 1 }, bytes("00010hello"), bytes("00010world"));
		assertEquals(decimal.getErrorMsg(), "world", new String((byte[]) decimal.getOutputParams().get(0)));
		TCResult fourBytes = exchange(new Object[] { 1, 0, 1, 1 }, bytes(new byte[] { 0, 0, 0, 9 }, "hello"), bytes(new byte[] { 0, 0, 0, 7 }, "abc"));
		assertEquals(fourBytes.getErrorMsg(), "abc", new String((byte[]) fourBytes.getOutputParams().get(0)));
	}

	@Test
	public void testTwoByteHeaderAndNoReply() throws Exception
	{
		TCResult twoBytes = exchange(new Object[] { 2, 0, 0, 1 }, bytes(new byte[] { 0, 5 }, "hello"), bytes(new byte[] { 0, 2 }, "ok"));
		assertEquals("ok", new String((byte[]) twoBytes.getOutputParams().get(0)));
		// With the last option 0 the peer sends nothing back, yet the call succeeds with null
		// output params.
		TCResult noReply = exchange(new Object[] { 2, 0, 0, 0 }, bytes(new byte[] { 0, 5 }, "hello"), new byte[0]);
		assertEquals(1, noReply.getStatus());
		assertNull(noReply.getOutputParams());
	}

	@Test
	public void testNoHeaderMode() throws Exception
	{
		TCResult result = exchange(new Object[] { 9, 0, 0, 0 }, bytes("hello"), new byte[0]);
		assertEquals(result.getErrorMsg(), 1, result.getStatus());
	}

	@Test
	public void testCommToCama() throws Exception
	{
		AtomicReference<byte[]> received = new AtomicReference<byte[]>();
		TCResult result;
		// Reads until end of stream, so this passes only once the client closes or shuts down its
		// side after sending.
		try (LoopbackPeer peer = new LoopbackPeer((in, out) -> {
			ByteArrayOutputStream all = new ByteArrayOutputStream();
			for (int b = in.read(); b >= 0; b = in.read())
				all.write(b);
			received.set(all.toByteArray());
		}))
		{
			result = TcpClient.commToCama("127.0.0.1", peer.port(), 5, "gbk", "你好CAMA");
		}
		assertEquals(1, result.getStatus());
		assertArrayEquals(bytes("你好CAMA"), received.get());
	}
}
