/*
 * Creates a JDK dynamic proxy for the invoker's interface, defined in that interface's class
 * loader, and routes every call through an InvokerInvocationHandler bound to the invoker. The
 * unchecked cast holds because the proxy implements interfaceClass.
 */
package cn.com.drabevia.afa.rpc.client.proxy;

import cn.com.drabevia.afa.rpc.client.IInvoker;
import cn.com.drabevia.afa.rpc.common.RpcException;

import java.lang.reflect.Proxy;

/**
 * Description: 基于JDK动态代理的代理工厂（扩展名 jdk）
 */
public class JdkProxyFactory implements IProxyFactory {

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getProxy(IInvoker<T> invoker) throws RpcException {
        Class<T> interfaceClass = invoker.getInterface();
        return (T) Proxy.newProxyInstance(interfaceClass.getClassLoader(), new Class<?>[] {interfaceClass},
                new InvokerInvocationHandler(invoker));
    }
}
