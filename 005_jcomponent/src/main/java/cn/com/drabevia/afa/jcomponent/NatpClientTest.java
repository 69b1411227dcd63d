package cn.com.drabevia.afa.jcomponent;

import cn.com.drabevia.afa.svc.javaengine.context.JavaDict;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class NatpClientTest {
	@Test
	public void testExchange() {
		
		JavaDict __REQ__ = new JavaDict();
		List<String> list = new ArrayList<String>();
		
		list.add("100");
		list.add("200");
		list.add("300");
		list.add("你好");
		
		
		__REQ__.put("__MC__", "P001");
		__REQ__.put("__TC__", "T001");
		__REQ__.put("key1", "value1");
		__REQ__.put("key2","value2");
		// key3 holds a list, which showDict prints as one line per element.
		__REQ__.put("key3",list);
		JavaDict __RSP__ = new JavaDict();
		
		System.out.println("数据交换前的值为：");
		showDict(__REQ__);
		showDict(__RSP__);
		System.out.println("-----------------------------");
		NatpClient.exchange(__REQ__, __RSP__, "127.0.0.1", 8888, 5, "gbk", (byte) 0x0C);
		
		System.out.println("数据交换后的值为：");
		showDict(__REQ__);
		showDict(__RSP__);
	}

	@Test
	public void testExchange2() {
		String mc = "P001", tc = "T001", nc = "123";
		// natp starts with mc, tc and nc all null. The response side does not need mc or tc set.
		Natp reqNatp = new Natp(mc, tc, nc), natp = new Natp(null, null, null);
		
		reqNatp.addField("s1", "select * from user where id=1");
		reqNatp.addField("s1", "you are my sunshine");
		reqNatp.addField("s1", "I am a student");
		reqNatp.addField("s2", "I am a student");
		reqNatp.addField("s3", "我是一个大好人");
		reqNatp.addField("s4", "how are you?");
		

		System.out.println("数据交换前的值为：");
		showNatp(reqNatp);
		showNatp(natp);
		System.out.println("-------------------------");
		// This uses a different protocol version byte than testExchange.
		NatpClient.exchange(reqNatp, natp, "127.0.0.1",8888,5,"gbk",(byte)0x30);	
		System.out.println("交换数据后为：");
		showNatp(reqNatp);
		showNatp(natp);
	  
	}

	public void showDict(JavaDict dict) {
		Iterator<Map.Entry<Object, Object>> keys = dict.entrySet().iterator();
		while (keys.hasNext()) {
			Map.Entry<Object, Object> en = keys.next();
			Object keyO = en.getKey();
			// This cast assumes every key is a String; any other key type throws
			// ClassCastException.
			String key = (String)keyO;
			Object valueO = en.getValue();
			if(valueO instanceof String){
				System.out.println(key + ":" + (String) valueO);
				continue;
			} 
			if(valueO instanceof ArrayList){
				@SuppressWarnings("unchecked")
				ArrayList<Object> value = (ArrayList<Object>)valueO;
				for(Object obj:value){
					// List elements are cast to String as well.
					System.out.println(key + ":" + (String) obj);
				}
					continue;
			}
			// A null value throws NullPointerException here.
			System.out.println(key + ":" + valueO.toString());
		}
	}
	public void showNatp(Natp natp){
		System.out.println("mc:" + natp.getMc());
		System.out.println("tc:" + natp.getTc());
		System.out.println("nc:" + natp.getNc());
		
		List<Natp.Field> fields = natp.getFields();
		Iterator<Natp.Field> it = fields.iterator() ;
		while(it.hasNext()){
			Natp.Field field = it.next();
			String name = field.getName();
			List<String> value = field.getValues();
			// Within a field, values print in the order they were added. Fields themselves print
			// in HashMap order.
			for(String str:value){
				System.out.println(name + ":" + str);
			}
			
		} 
	}
}
