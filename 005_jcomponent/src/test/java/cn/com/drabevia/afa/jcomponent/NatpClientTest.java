/*
 * Tests NatpClient.exchange in its two forms, dictionary-based and Natp-based, against
 * LoopbackPeer servers on the loopback address. The echo peer rebuilds the full packet from the
 * frame it reads, decodes it with NatpCodec, and answers with each field's values prefixed "echo:"
 * plus a "version" field, encoded with the request's version byte. A third test uses a peer that
 * never answers to check the timeout result.
 */
package cn.com.drabevia.afa.jcomponent;

import static org.junit.Assert.assertEquals;

import cn.com.drabevia.afa.svc.javaengine.TCResult;
import cn.com.drabevia.afa.svc.javaengine.context.JavaDict;
import cn.com.drabevia.afa.util.IntUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * NatpClient.exchange against a loopback NATP peer that answers each request field as "echo:" + value,
 * in the request's protocol version, plus a field "version" naming it.
 */
public class NatpClientTest {

	private static LoopbackPeer natpPeer() throws Exception {
		return new LoopbackPeer((in, out) -> {
			// readFrame consumes the 4-byte length prefix, so the prefix is written back in front
			// of the body before decoding.
			byte[] body = LoopbackPeer.readFrame(in);
			byte[] packet = new byte[4 + body.length];
			System.arraycopy(IntUtils.toFourBytes(body.length), 0, packet, 0, 4);
			System.arraycopy(body, 0, packet, 4, body.length);
			Natp request = new Natp(null, null, null);
			NatpCodec.unpackToNatp(packet, request, "gbk");
			Natp reply = new Natp(request.getMc(), request.getTc(), null);
			for (Natp.Field field : request.getFields()) {
				for (String value : field.getValues()) {
					reply.addField(field.getName(), "echo:" + value);
				}
			}
			// Byte 10 of the rebuilt packet is the version byte that the reply is packed with; it
			// is also reported in hex so the tests can assert which version went out.
			reply.addField("version", Integer.toHexString(packet[10]));
			out.write(NatpCodec.packFromNatp(reply, "gbk", packet[10]));
		});
	}

	@Test
	public void testExchange() throws Exception {
		JavaDict __REQ__ = new JavaDict();
		List<String> list = new ArrayList<String>();
		list.add("100");
		list.add("你好");
		__REQ__.put("__MC__", "P001");
		__REQ__.put("__TC__", "T001");
		__REQ__.put("key1", "value1");
		// key3 holds a list, which travels as one field per element.
		__REQ__.put("key3", list);
		JavaDict __RSP__ = new JavaDict();
		// After the exchange this key is gone, so the response dictionary is emptied before the
		// reply is written into it.
		__RSP__.put("stale", "cleared by exchange");

		TCResult result;
		try (LoopbackPeer peer = natpPeer()) {
			// 0x0C is not VERSION_2, so it goes out as v3.
			result = NatpClient.exchange(__REQ__, __RSP__, "127.0.0.1", peer.port(), 5, "gbk", (byte) 0x0C);
		}
		assertEquals(result.getErrorMsg(), 1, result.getStatus());
		assertEquals("P001", __RSP__.get("__MC__"));
		assertEquals("T001", __RSP__.get("__TC__"));
		assertEquals("echo:value1", __RSP__.get("key1"));
		// A field that comes back with several values is stored as a list, in the order sent.
		assertEquals(Arrays.asList("echo:100", "echo:你好"), __RSP__.get("key3"));
		assertEquals("30", __RSP__.get("version"));
		assertEquals(null, __RSP__.get("stale"));
	}

	@Test
	public void testExchange2() throws Exception {
		Natp reqNatp = new Natp("P001", "T001", "123"), natp = new Natp(null, null, null);
		reqNatp.addField("s1", "select * from user where id=1");
		// Adding the same field name twice gives it two values, in the order added.
		reqNatp.addField("s1", "you are my sunshine");
		reqNatp.addField("s3", "我是一个大好人");

		TCResult result;
		try (LoopbackPeer peer = natpPeer()) {
			result = NatpClient.exchange(reqNatp, natp, "127.0.0.1", peer.port(), 5, "gbk", NatpCodec.VERSION_2);
		}
		assertEquals(result.getErrorMsg(), 1, result.getStatus());
		assertEquals("P001", natp.getMc());
		assertEquals(Arrays.asList("echo:select * from user where id=1", "echo:you are my sunshine"), natp.getFieldValues("s1"));
		assertEquals("echo:我是一个大好人", natp.getFieldValue("s3"));
		assertEquals("10", natp.getFieldValue("version"));
	}

	@Test
	public void testSilentPeerTimesOut() throws Exception {
		TCResult result;
		try (LoopbackPeer peer = new LoopbackPeer((in, out) -> {
			// Never replies; it reads until the client closes the connection.
			while (in.read() >= 0) {
				// read until the client gives up and closes
			}
		})) {
			// The timeout argument of 1 makes the client give up on the silent peer.
			result = NatpClient.exchange(new Natp("P001", "T001", null), new Natp(null, null, null), "127.0.0.1", peer.port(), 1, "gbk", NatpCodec.VERSION_3);
		}
		// A timeout gives status 2 with error code ERR_TOUT.
		assertEquals(2, result.getStatus());
		assertEquals("ERR_TOUT", result.getErrorCode());
	}
}
