/*
 * Serializable description of one call, built by InvokerInvocationHandler from a reflected Method.
 * The name and parameter types select one overload, and the parameters hold the arguments in
 * order.
 */
package cn.com.drabevia.afa.rpc.common;

import java.io.Serializable;

/**
 * Description: 远程方法调用元数据（方法名、参数类型、参数值）
 */
public class Invocation implements Serializable {

    private static final long serialVersionUID = 1L;

    private String methodName;

    private Class<?>[] parameterTypes;

    private Object[] parameters;

    public Invocation(String methodName, Class<?>[] parameterTypes, Object[] parameters) {
        this.methodName = methodName;
        this.parameterTypes = parameterTypes;
        this.parameters = parameters;
    }

    public String getMethodName() {
        return methodName;
    }

    public Class<?>[] getParameterTypes() {
        return parameterTypes;
    }

    /**
     * This can be null for a no-argument method, because a JDK proxy passes null args in that
     * case.
     */
    public Object[] getParemeters() {
        return parameters;
    }
}
