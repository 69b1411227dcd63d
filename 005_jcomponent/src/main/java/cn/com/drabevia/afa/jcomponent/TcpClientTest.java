package cn.com.drabevia.afa.jcomponent;

import cn.com.drabevia.afa.svc.javaengine.TCResult;
import cn.com.drabevia.afa.svc.javaengine.context.JavaList;

import org.junit.Test;

public class TcpClientTest
{
	@Test
	public void test()
	{
		JavaList options = new JavaList(new Object[] { 0, 5, 0, 1 });
		TCResult result = TcpClient.exchange("127.0.0.1", 6666, 12, new String("hello").getBytes(), options);
		byte[] data = (byte[]) result.getOutputParams().get(0);
		System.out.println(new String(data));
		System.out.println(result.getErrorCode() + "," + result.getErrorMsg());
	}
}
