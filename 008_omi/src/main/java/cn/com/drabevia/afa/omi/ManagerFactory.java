/*
 * Creates and releases IOperationsManager clients. createManager gets an RPC proxy with a
 * 300-second timeout and wraps it in a JDK dynamic proxy whose UndeclaredExceptionCatcher handler
 * holds it; destroyManager unwraps that handler and closes the inner RPC proxy.
 */
package cn.com.drabevia.afa.omi;

import static cn.com.drabevia.afa.rpc.common.RpcConstants.KEY_INVOCATION_TIMEOUT;

import cn.com.drabevia.afa.rpc.client.RpcClients;
import cn.com.drabevia.afa.rpc.common.RpcException;
import cn.com.drabevia.afa.util.URL;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;

/**
 * OMI客户端工厂
 * 
 */
public class ManagerFactory {
	/**
	 * 默认的请求超时时间<br/>
	 * 单位毫秒，默认300秒
	 */
	private static final int DEFAULT_INVOCATION_TIMEOUT = 300 * 1000;

	/**
	 * 创建一个OMI客户端
	 * 
	 * @param host 运维管理服务提供方host
	 * @param port 运维管理服务提供方port
	 * @return 该属性已赋值的OMI客户端<br/>
	 *         注意: 使用完毕后，用户必须调用destroyManager方法销毁该对象
	 * @throws OmiException 如果创建OMI客户端失败
	 */
	public static IOperationsManager createManager(String host, int port) throws OmiException {
		IOperationsManager om;
		try {
			URL url = new URL("rpc", host, port);
			// 300 * 1000 gives 300000 ms; the URL returned by addParameter is the one kept.
			url = url.addParameter(KEY_INVOCATION_TIMEOUT, DEFAULT_INVOCATION_TIMEOUT);
			om = RpcClients.getProxy(IOperationsManager.class, url);
		} catch (RpcException e) {
			// The RpcException message is kept, but its cause, when present, replaces it as the
			// OmiException cause.
			Throwable cause = e.getCause();
			if (cause == null) {
				throw new OmiException(e.getMessage(), e);
			}
			throw new OmiException(e.getMessage(), cause);
		}
		ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
		Class<?>[] interfaces = new Class<?>[] { IOperationsManager.class };
		InvocationHandler handler = new UndeclaredExceptionCatcher(om);
		return (IOperationsManager) Proxy.newProxyInstance(classLoader, interfaces, handler);
	}

	/**
	 * 销毁OMI客户端
	 * 
	 * @param om OMI客户端实例<br/>
	 *            小心: 本函数会释放OMI客户端的内部资源，用户不可以再使用该OMI客户端实例
	 */
	public static void destroyManager(IOperationsManager om) {
		if (om == null) {
			return;
		}
		// Only a manager made by createManager works: a non-proxy makes getInvocationHandler throw
		// IllegalArgumentException, and another handler type fails the cast.
		UndeclaredExceptionCatcher handler = (UndeclaredExceptionCatcher) Proxy.getInvocationHandler(om);
		RpcClients.closeProxy(handler.getOperationsManager());
	}
}
