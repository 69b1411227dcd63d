/*
 * Invocation handler that forwards each proxied call to the wrapped IOperationsManager and turns
 * failures into OmiException. If the target threw UndeclaredThrowableException, its cause is
 * rethrown as an OmiException. An OmiException passes through as is, any other target exception is
 * wrapped, and failures outside the target are rethrown unchanged.
 */
package cn.com.drabevia.afa.omi;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.UndeclaredThrowableException;

/**
 * OMI客户端请求处理: 将RPC代理抛出的未声明异常转换为 OmiException
 */
class UndeclaredExceptionCatcher implements InvocationHandler {

	private IOperationsManager operationsManager;

	public UndeclaredExceptionCatcher(IOperationsManager om) {
		operationsManager = om;
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		try {
			return method.invoke(operationsManager, args);
		} catch (Throwable e) {
			// Method.invoke wraps whatever the target threw in InvocationTargetException.
			if (e instanceof InvocationTargetException) {
				Throwable targetException = ((InvocationTargetException) e).getTargetException();
				if (targetException instanceof UndeclaredThrowableException) {
					Throwable cause = targetException.getCause();
					throw new OmiException(cause.getMessage(), cause);
				}
				if (targetException instanceof OmiException) {
					throw targetException;
				} else {
					throw new OmiException(targetException.getMessage(), targetException);
				}
			} else {
				throw e;
			}
		}
	}

	public IOperationsManager getOperationsManager() {
		return operationsManager;
	}

}
