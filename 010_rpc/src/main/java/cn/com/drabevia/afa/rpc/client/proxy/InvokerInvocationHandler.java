/*
 * Dispatches calls on a JDK proxy. Methods declared by Object are answered locally from the
 * proxy's identity, and every other call becomes an Invocation of the method name, parameter types
 * and arguments, which goes to the IInvoker. When the result is null and the method returns a
 * primitive, the primitive's zero value is returned instead, because a JDK proxy fails when it
 * unboxes null.
 */
package cn.com.drabevia.afa.rpc.client.proxy;

import cn.com.drabevia.afa.rpc.client.IInvoker;
import cn.com.drabevia.afa.rpc.common.Invocation;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

/**
 * Description: 把代理上的方法调用转为 Invocation 交给执行器；toString/hashCode/equals 在本地处理
 */
public class InvokerInvocationHandler implements InvocationHandler {

    private final IInvoker<?> invoker;

    public InvokerInvocationHandler(IInvoker<?> invoker) {
        this.invoker = invoker;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        if (method.getDeclaringClass() == Object.class) {
            String name = method.getName();
            if ("equals".equals(name)) {
                // Uses identity comparison, so two proxies are equal only when they are the same
                // object, even if they share an invoker.
                return proxy == args[0];
            } else if ("hashCode".equals(name)) {
                return System.identityHashCode(proxy);
            }
            // Only toString can reach this point, and it gives the interface name followed by @
            // and the hex identity hash.
            return invoker.getInterface().getName() + "@" + Integer.toHexString(System.identityHashCode(proxy));
        }
        Invocation invocation = new Invocation(method.getName(), method.getParameterTypes(), args);
        Object result = invoker.invoke(invocation);
        // An async or one-way call gives null; a primitive return type takes its zero value instead.
        Class<?> returnType = method.getReturnType();
        if (result == null && returnType.isPrimitive() && returnType != void.class) {
            // A one-element array of a primitive type holds that type's default, so int gives 0
            // and boolean gives false.
            return Array.get(Array.newInstance(returnType, 1), 0);
        }
        return result;
    }

    public void destroy() {
        invoker.destroy();
    }
}
