/*
 * Creates a registry-center management client for a host and admin port: an RPC proxy for
 * IRcOperator whose URL carries a fixed invocation timeout, wrapped in a JDK dynamic proxy so that
 * failures reach callers as RcOmiException. destroyMonitor reverses this by taking the handler
 * back out and closing the inner RPC proxy.
 */
package cn.com.drabevia.afa.gateway.omi;

import static cn.com.drabevia.afa.rpc.common.RpcConstants.KEY_INVOCATION_TIMEOUT;

import cn.com.drabevia.afa.rpc.client.RpcClients;
import cn.com.drabevia.afa.rpc.common.RpcException;
import cn.com.drabevia.afa.util.URL;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;

/**
 * 注册中心服务工厂.<br>
 **/
public class RcOperatorFactory { 
	/**
	 * Evaluates to 300000, set as the invocation timeout on every created proxy.
	 */
	private static final int DEFAULT_INVOCATION_TIMEOUT = 5 * 60 * 1000;

	public static IRcOperator createManager(String ip, int adminPort) throws RcOmiException {
		IRcOperator rcOperator;
		try {
			URL url = new URL("rpc", ip, adminPort);
			url = url.addParameter(KEY_INVOCATION_TIMEOUT, DEFAULT_INVOCATION_TIMEOUT);
			rcOperator = RpcClients.getProxy(IRcOperator.class, url);
		} catch (RpcException e) {
			// When present, the cause becomes the cause of the new exception in place of the
			// RpcException.
			Throwable cause = e.getCause();
			if (cause == null) {
				throw new RcOmiException(e.getMessage(), e);
			} else {
				throw new RcOmiException(e.getMessage(), cause);
			}
		}

		// 包装代理, 将未声明的异常转换为 RcOmiException
		ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
		Class<?>[] interfaces = new Class<?>[] { IRcOperator.class };
		InvocationHandler handler = new UndeclaredExceptionCatcher(rcOperator);
		return (IRcOperator) Proxy.newProxyInstance(classLoader, interfaces, handler);
	}

	public static void destroyMonitor(IRcOperator rcOperator) {
		if (rcOperator == null) {
			return;
		}
		// Only proxies made by createManager carry this handler, so any other argument fails here.
		UndeclaredExceptionCatcher handler = (UndeclaredExceptionCatcher) Proxy.getInvocationHandler(rcOperator);
		RpcClients.closeProxy(handler.getRcOperator());
	}

}
