package cn.com.drabevia.afa.jcomponent;

import cn.com.drabevia.afa.svc.javaengine.TCResult;
import cn.com.drabevia.afa.svc.javaengine.context.JavaDict;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

/**
 * Natp协议拆包和拼包的测试类
 * 
 */
public class NatpCodecTest {
	/**
	 * This encoding applies to field names and values. The header slots still use the platform
	 * default charset.
	 */
	public static final String ENCODING = "utf-8";

	@Before
	public void setUp() throws Exception {
	}

	/**
	 * 测试拼包
	 */
	@Test
	public void testdecode() {
		JavaDict __RSP__ = new JavaDict();
		List<Object> list = new ArrayList<Object>();
		// Non-String values are sent as their toString, so 100 arrives as "100" and 1.123 as
		// "1.123".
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

		NatpCodec.encode(__RSP__, ENCODING);

		byte[] packet = (byte[]) __RSP__.get("__SNDPCK__");
		for (Map.Entry<Object, Object> entry : __RSP__.entrySet()) {
			Object nameObj = entry.getKey();
			String name = (String) nameObj;
			Object valueObj = entry.getValue();
			if (valueObj instanceof String) {
				System.out.println(name + ":" + (String) valueObj);
			} else if (valueObj instanceof ArrayList<?>) {
				@SuppressWarnings("unchecked")
				ArrayList<Object> values = (ArrayList<Object>) valueObj;
				for (Object value : values) {
					System.out.println(name + ":" + value.toString());
				}
			} else {
				// This branch is also reached by __SNDPCK__, whose byte[] prints as an array
				// reference.
				System.out.println(name + ":" + valueObj.toString());
			}
		}
		System.out.println(new String(packet));

		JavaDict __REQ__ = new JavaDict();
		__REQ__.put("__RCVPCK__", packet);
		NatpCodec.decode(__REQ__, ENCODING);
		System.out.println("下面是拆包后的数据：");
		for (Map.Entry<Object, Object> entry : __REQ__.entrySet()) {
			Object nameObj = entry.getKey();
			String name = (String) nameObj;
			Object valueObj = entry.getValue();
			if (valueObj instanceof String) {
				System.out.println(name + ":" + (String) valueObj);
			} else if (valueObj instanceof ArrayList<?>) {
				@SuppressWarnings("unchecked")
				ArrayList<Object> values = (ArrayList<Object>) valueObj;
				for (Object value : values) {
					// The cast holds because decoding yields only String values.
					System.out.println(name + ":" + (String) value);
				}
			}
		}
		System.out.println("然后再次拼：：");
		// The decoded dict still holds __RCVPCK__, which packFromDict skips because of its "__"
		// prefix.
		__RSP__ = __REQ__;
		NatpCodec.encode(__RSP__, ENCODING);
		byte[] packet2 = (byte[]) __RSP__.get("__SNDPCK__");
		System.out.println(new String(packet2));

	}

	/**
	 * 测试两次拼包和拆包
	 */
	@Test
	public void testdecode2() {
		// Round trip through Natp objects using GBK.
		String mc = "P002";
		String tc = "T006";
		String nc = "123";
		Natp natp = new Natp(mc, tc, nc);

		natp.addField("s1", "select * from user where id=1");
		// The three s1 values are encoded as three separate pairs with the same name.
		natp.addField("s1", "you are my sunshine");
		natp.addField("s1", "I am a student");
		natp.addField("s2", "I am a student");
		natp.addField("s3", "我是一个大好人");
		natp.addField("s4", "how are you?");

		TCResult tcResult = NatpCodec.encode(natp, "gbk");
		List<?> packets = tcResult.getOutputParams();
		byte[] packet = (byte[]) packets.get(0);
		System.out.println(new String(packet));

		TCResult receivedTCResult = NatpCodec.decode(packet, "gbk");

		// The decoded Natp is the first output parameter of the decode result.
		Natp receivedNatp = (Natp) receivedTCResult.getOutputParams().get(0);
		System.out.println("errorCode:" + receivedTCResult.getErrorCode());
		System.out.println("errorMsg:" + receivedTCResult.getErrorMsg());
		System.out.println("下面是返回的natp对象：");
		System.out.println("mc:" + receivedNatp.getMc());
		System.out.println("tc:" + receivedNatp.getTc());
		System.out.println("nc:" + receivedNatp.getNc());
		for (Natp.Field field : receivedNatp.getFields()) {
			for (String value : field.getValues()) {
				System.out.println(field.getName() + ":" + value);
			}
		}
		System.out.println("再次拼包：");
		TCResult tcResult2 = NatpCodec.encode(receivedNatp, "gbk");
		List<?> packets2 = tcResult2.getOutputParams();
		byte[] packet2 = (byte[]) packets2.get(0);
		System.out.println(new String(packet2));
	}

	/**
	 * 测试两次拼包和拆包
	 * @throws UnsupportedEncodingException 
	 */
	@Test 
	public void testdecode3() throws UnsupportedEncodingException {
		JavaDict __REQ__ = new JavaDict();
		List<String> list = new LinkedList<String>();
		list.add("100");
		list.add("200");
		list.add("300");
		list.add("你好");
		__REQ__.put("__MC__", "demo");
		__REQ__.put("__TC__", "natp");
		// A String here does not affect encoding, since "__" keys are skipped. Decoding this dict
		// would fail with ERR_DATAFORM.
		__REQ__.put("__RCVPCK__", "111");
		__REQ__.put("key1", "value1");
		__REQ__.put("key2", "value2");
		// A LinkedList is not an ArrayList, so showDict prints it through toString. After
		// decoding, the values arrive as an ArrayList and print one per line.
		__REQ__.put("key3", list);
		__REQ__.put("bug", 123.154);

		NatpCodec.encode(__REQ__, ENCODING);

		showDict(__REQ__);

		byte[] packet = (byte[]) __REQ__.get("__SNDPCK__");
		System.out.println("拆包前的数据："+new String(packet,ENCODING));
		showPacket(packet);
		
		System.out.println("");
		JavaDict dict = new JavaDict();
		dict.put("__MC__", "demo");
		dict.put("__TC__", "natp");
		// decode overwrites __MC__ and __TC__ with the packet's header slots.
		dict.put("__RCVPCK__", packet);
		
		showDict(dict);
		
		System.out.println("拆包后得：");
		NatpCodec.decode(dict, ENCODING);
		
		showDict(dict);
		
		JavaDict __RSP__;
		__RSP__ = dict;
		
		System.out.println("拼包后得：");
		NatpCodec.encode(__RSP__, ENCODING);
		
		showDict(__RSP__);
		
		byte[] bytes = (byte[])dict.get("__SNDPCK__");
		
		System.out.println("拆包后的数据："+new String(bytes,ENCODING));
		showPacket(bytes);
		
	}

	/**
	 * Prints signed byte values with no separator.
	 */
	public void showPacket(byte[] packet) {
		for(int i=0;i<packet.length;i++){
			System.out.print(packet[i]);
		}
	}

	/**
	 * Keys are cast to String, so a non-String key throws ClassCastException.
	 */
	public void showDict(JavaDict dict) {
		for (Map.Entry<Object, Object> entry : dict.entrySet()) {
			Object nameObj = entry.getKey();
			String name = (String) nameObj;
			Object valueObj = entry.getValue();
			if (valueObj instanceof String) {
				System.out.println(name + ":" + (String) valueObj);
			} else if (valueObj instanceof ArrayList<?>) {
				@SuppressWarnings("unchecked")
				ArrayList<Object> values = (ArrayList<Object>) valueObj;
				for (Object value : values) {
					System.out.println(name + ":" + (String) value);
				}
			}else{
				System.out.println(name + ":" + valueObj.toString());
			}
		}
	}
}
