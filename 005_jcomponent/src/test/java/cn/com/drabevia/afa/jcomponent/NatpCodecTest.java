/*
 * Round-trips Natp packets through NatpCodec and checks the error codes for bad input. It covers
 * two styles of call: the dict form, which reads the packet from __RCVPCK__ and writes it to
 * __SNDPCK__, and the object form, which passes a Natp or byte array and returns it as output
 * param 0. A single engine serves the whole class. Each test runs inside its own trade, so the
 * version seen by one test's decode cannot change another test's encode.
 */
package cn.com.drabevia.afa.jcomponent;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import cn.com.drabevia.afa.svc.javaengine.JavaEngine;
import cn.com.drabevia.afa.svc.javaengine.TCResult;
import cn.com.drabevia.afa.svc.javaengine.context.JavaDict;
import cn.com.drabevia.afa.util.AgreeCrc32;
import cn.com.drabevia.afa.util.IntUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Natp协议拆包和拼包的测试类. The public encode/decode keep the protocol version in the trade context,
 * so each test runs inside a trade context of the engine stand-in.
 */
public class NatpCodecTest {
	public static final String ENCODING = "utf-8";

	private static JavaEngine engine;

	@BeforeClass
	public static void startEngine() {
		engine = new JavaEngine(11);
	}

	@AfterClass
	public static void stopEngine() {
		engine.shutdown();
	}

	@Before
	public void setUp() {
		// Opening a new trade before every test clears any version recorded by an earlier decode,
		// so each test starts from the same state.
		engine.enter("P001", "T001");
	}

	@After
	public void tearDown() {
		// Closes the trade opened in setUp.
		engine.exit();
	}

	/**
	 * 测试拼包: a dict goes out as v3 (nothing decoded yet) and comes back field by field.
	 */
	@Test
	public void testdecode() {
		JavaDict __RSP__ = new JavaDict();
		List<Object> list = new ArrayList<Object>();
		// Non-String values are sent as their toString.
		list.add(100);
		list.add("200");
		list.add("300");
		list.add("你好");
		__RSP__.put("__MC__", "P001");
		__RSP__.put("__TC__", "T001");
		__RSP__.put("__NC__", "hello");
		__RSP__.put("key1", "value1");
		__RSP__.put("key2", "value2");
		__RSP__.put("key3", list);
		__RSP__.put("bug", 1.123);

		// A status of 1 means success, and the packet is left in __SNDPCK__.
		assertEquals(1, NatpCodec.encode(__RSP__, ENCODING).getStatus());
		byte[] packet = (byte[]) __RSP__.get("__SNDPCK__");
		// Offset 10 of the packet holds the version byte.
		assertEquals(NatpCodec.VERSION_3, packet[10]);
		// The first four bytes give the length of the rest of the packet, not counting themselves.
		// For example, a 100-byte packet carries 96.
		assertEquals(packet.length - 4, IntUtils.toInt(Arrays.copyOf(packet, 4)));

		JavaDict __REQ__ = new JavaDict();
		__REQ__.put("__RCVPCK__", packet);
		assertEquals(1, NatpCodec.decode(__REQ__, ENCODING).getStatus());
		assertEquals("P001", __REQ__.get("__MC__"));
		assertEquals("T001", __REQ__.get("__TC__"));
		assertEquals("hello", __REQ__.get("__NC__"));
		assertEquals("value1", __REQ__.get("key1"));
		assertEquals("value2", __REQ__.get("key2"));
		// A list field comes back as a list of Strings, so the Integer 100 returns as "100".
		assertEquals(Arrays.asList("100", "200", "300", "你好"), __REQ__.get("key3"));
		assertEquals("1.123", __REQ__.get("bug"));
	}

	/**
	 * 测试两次拼包和拆包: a Natp in gbk, several values under one name.
	 */
	@Test
	public void testdecode2() {
		String mc = "P002", tc = "T006", nc = "123";
		Natp natp = new Natp(mc, tc, nc);
		natp.addField("s1", "select * from user where id=1");
		natp.addField("s1", "you are my sunshine");
		natp.addField("s1", "I am a student");
		natp.addField("s3", "我是一个大好人");

		TCResult tcResult = NatpCodec.encode(natp, "gbk");
		// Output param 0 holds the encoded bytes.
		byte[] packet = (byte[]) tcResult.getOutputParams().get(0);

		TCResult receivedTCResult = NatpCodec.decode(packet, "gbk");
		// A null error code marks success in the object form.
		assertNull(receivedTCResult.getErrorCode());
		Natp receivedNatp = (Natp) receivedTCResult.getOutputParams().get(0);
		assertEquals(mc, receivedNatp.getMc());
		assertEquals(tc, receivedNatp.getTc());
		assertEquals(nc, receivedNatp.getNc());
		// getFieldValues returns every value stored under the name, in the order they were added.
		assertEquals(Arrays.asList("select * from user where id=1", "you are my sunshine", "I am a student"), receivedNatp.getFieldValues("s1"));
		assertEquals("我是一个大好人", receivedNatp.getFieldValue("s3"));

		// 再次拼包 gives the same bytes.
		TCResult tcResult2 = NatpCodec.encode(receivedNatp, "gbk");
		// Identical bytes show that decoding keeps the field order and the repeated values.
		assertArrayEquals(packet, (byte[]) tcResult2.getOutputParams().get(0));
	}

	/**
	 * A v2 packet decodes, and the reply encoded afterwards in the same trade is v2 too.
	 */
	@Test
	public void testdecode3() throws Exception {
		JavaDict __REQ__ = new JavaDict();
		List<String> list = new LinkedList<String>();
		list.add("100");
		list.add("你好");
		__REQ__.put("__MC__", "demo");
		__REQ__.put("__TC__", "natp");
		__REQ__.put("key1", "value1");
		__REQ__.put("key3", list);
		byte[] packet = NatpCodec.packFromDict(__REQ__, ENCODING, NatpCodec.VERSION_2);

		JavaDict dict = new JavaDict();
		dict.put("__RCVPCK__", packet);
		assertEquals(1, NatpCodec.decode(dict, ENCODING).getStatus());
		assertEquals("demo", dict.get("__MC__"));
		assertEquals("value1", dict.get("key1"));
		assertEquals(Arrays.asList("100", "你好"), dict.get("key3"));

		JavaDict __RSP__ = new JavaDict();
		__RSP__.put("__MC__", "demo");
		__RSP__.put("__TC__", "natp");
		__RSP__.put("answer", "ok");
		// No version is given here. Because the decode above read a v2 packet in this trade, the
		// reply is encoded as v2.
		NatpCodec.encode(__RSP__, ENCODING);
		byte[] reply = (byte[]) __RSP__.get("__SNDPCK__");
		assertEquals(NatpCodec.VERSION_2, reply[10]);
		assertEquals("ok", ((Natp) NatpCodec.decode(reply, ENCODING).getOutputParams().get(0)).getFieldValue("answer"));
	}

	@Test
	public void testCorruptPackets() {
		byte[] packet = (byte[]) NatpCodec.encode(new Natp("P001", "T001", null), "gbk").getOutputParams().get(0);
		byte[] damaged = packet.clone();
		// Flipping one bit past the header makes the CRC check fail.
		damaged[20] ^= 0x01;
		assertEquals("ERR_CRCCTL", NatpCodec.decode(damaged, "gbk").getErrorCode());

		// an unknown version with a valid CRC
		byte[] v4 = packet.clone();
		v4[10] = 0x40;
		// The CRC covers offset 4 through length minus 8, skipping the length prefix and the
		// trailing CRC. It is rewritten into the last four bytes so that only the version check
		// can fail.
		System.arraycopy(IntUtils.toFourBytes(AgreeCrc32.calCrc(v4, 4, v4.length - 8)), 0, v4, v4.length - 4, 4);
		assertEquals("ERR_VERSION", NatpCodec.decode(v4, "gbk").getErrorCode());

		// Truncating the packet to 70 bytes makes the length check fail.
		assertEquals("ERR_DATALEN", NatpCodec.decode(Arrays.copyOf(packet, 70), "gbk").getErrorCode());
	}

	/**
	 * A v2 value length has two bytes, so a longer value cannot be encoded.
	 */
	@Test
	public void testV2ValueTooLong() {
		Natp natp = new Natp("P001", "T001", null);
		// The value is 65536 'a' characters, which is 65536 bytes in gbk. That is one more than a
		// two-byte length can hold.
		natp.addField("big", new String(new char[65536]).replace('\0', 'a'));
		assertEquals("ERR_DATALEN", NatpCodec.encode(natp, "gbk", NatpCodec.VERSION_2).getErrorCode());
	}
}
