/*
 * Creates a client-side proxy for a remote service interface. It checks both arguments, picks an
 * IProxyFactory through ExtensionLoader by the URL's "proxy" parameter (default "jdk"), wraps the
 * interface and URL in a DefaultInvoker, and asks the factory to build the proxy. If building
 * fails, the invoker is destroyed and the error is rethrown. closeProxy later reaches the same
 * invoker through the proxy's InvocationHandler.
 */
package cn.com.drabevia.afa.rpc.client;

import static cn.com.drabevia.afa.rpc.common.RpcConstants.DEFAULT_PROXY;
import static cn.com.drabevia.afa.rpc.common.RpcConstants.KEY_PROXY;

import cn.com.drabevia.afa.rpc.client.proxy.IProxyFactory;
import cn.com.drabevia.afa.rpc.client.proxy.InvokerInvocationHandler;
import cn.com.drabevia.afa.rpc.common.ExtensionLoader;
import cn.com.drabevia.afa.rpc.common.RpcException;
import cn.com.drabevia.afa.util.URL;

import java.lang.reflect.Proxy;

/**
 * Tool to get remote service proxy
 */
public class RpcClients {

    public static <T> T getProxy(Class<T> interfaceClass, URL url)
        throws RpcException {
        // A null connection listener is passed on to DefaultInvoker unchanged.
        return getProxy(interfaceClass, url, null);
    }

    public static <T> T getProxy(Class<T> interfaceClass, URL url,
                                 IConnectionListener connectionListener)
        throws RpcException {
        if (interfaceClass == null) {
            throw new IllegalArgumentException("Type cannot be null");
        }
        if (url == null) {
            throw new IllegalArgumentException("Url cannot be null");
        }

        IProxyFactory proxyFactory = getProxyFactory(url);
        // The invoker exists before the proxy does, so a failure in the next step must destroy it.
        IInvoker<T> invoker = new DefaultInvoker<T>(interfaceClass, url,
            connectionListener);

        try {
            return proxyFactory.getProxy(invoker);
        } catch (Throwable t) {
            // Destroys the invoker that no proxy will own, so a failed call leaves no live invoker
            // behind.
            invoker.destroy();
            // RpcException and runtime exceptions are rethrown as they are. Checked exceptions and
            // Errors are wrapped in an RpcException that keeps the original cause.
            if (t instanceof RpcException) {
                throw (RpcException) t;
            } else if (t instanceof RuntimeException) {
                throw (RuntimeException) t;
            } else {
                throw new RpcException(t.getMessage(), t);
            }
        }
    }

    private static IProxyFactory getProxyFactory(URL url) throws RpcException {
        String proxy = url.getParameter(KEY_PROXY, DEFAULT_PROXY);
        try {
            return ExtensionLoader.getLoader(IProxyFactory.class).getExtension(
                proxy);
        } catch (Exception e) {
            throw new RpcException(e.getMessage(), e);
        }
    }

    public static <T> void closeProxy(T proxy) {
        if (proxy == null)
            return;
        ((InvokerInvocationHandler) Proxy.getInvocationHandler(proxy)).destroy();
    }

}
