/*
 * Forwards each call reflectively to the wrapped operator and rethrows the target's failures as
 * RcOmiException, unwrapping reflection and undeclared-throwable wrappers.
 */
package cn.com.drabevia.afa.gateway.omi;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.UndeclaredThrowableException;

/**
 * 注册中心请求处理.<br>
 **/
class UndeclaredExceptionCatcher implements InvocationHandler {

	private IRcOperator rcOperator;

	public UndeclaredExceptionCatcher(IRcOperator rcOperator) {
		this.rcOperator = rcOperator;
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		try {
			return method.invoke(rcOperator, args);
		} catch (Throwable e) {
			if (e instanceof InvocationTargetException) {
				Throwable targetException = ((InvocationTargetException) e).getTargetException();
				// An undeclared checked exception is reported through its own cause, not through
				// the wrapper.
				if (targetException instanceof UndeclaredThrowableException) {
					Throwable cause = targetException.getCause();
					throw new RcOmiException(cause.getMessage(), cause);
				}
				if (targetException instanceof RcOmiException) {
					throw targetException;
				} else {
					throw new RcOmiException(targetException.getMessage(), targetException);
				}
			} else {
				// Failures of the reflective call itself, not raised by the target, propagate
				// unchanged.
				throw e;
			}

		}
	}

	public IRcOperator getRcOperator() {
		return rcOperator;
	}

}
