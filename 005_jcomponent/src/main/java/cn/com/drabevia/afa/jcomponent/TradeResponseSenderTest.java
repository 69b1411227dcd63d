package cn.com.drabevia.afa.jcomponent;

import cn.com.drabevia.afa.svc.javaengine.TCResult;

import org.junit.Test;

public class TradeResponseSenderTest {

	@Test
	public void testSendResponseBySocket() {
		byte[] data = "hello".getBytes();
		TCResult result = TradeResponseSender.sendResponseBySocket
				("127.0.0.1", 6666, 12, "123", data);
		System.out.println(result.getErrorCode()+ "," + result.getErrorMsg());
	}
}
