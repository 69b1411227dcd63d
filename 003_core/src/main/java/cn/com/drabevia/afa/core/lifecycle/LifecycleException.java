/*
 * Checked exception for failed lifecycle steps; the wrap helpers fold plain exceptions into it.
 */
package cn.com.drabevia.afa.core.lifecycle;

import java.util.List;

/**
 * 生命周期异常
 * 
 */
public class LifecycleException extends Exception {

	private static final long serialVersionUID = 336413238732252352L;

	public LifecycleException() {
		super();
	}

	public LifecycleException(String msg) {
		super(msg);
	}

	public LifecycleException(Throwable t) {
		super(t);
	}

	public LifecycleException(String msg, Throwable t) {
		super(msg, t);
	}

	/**
	 * 将异常集合转换成生命周期异常，并返回
	 * 
	 */
	public static LifecycleException wrap(List<Exception> exceptions) {
		// Null or empty input yields null rather than an exception.
		if(exceptions == null || exceptions.isEmpty()) {
			return null;
		}
		// A lone LifecycleException is returned as is, keeping its message and cause.
		if(exceptions.size() == 1 && exceptions.get(0) instanceof LifecycleException) {
			return (LifecycleException)exceptions.get(0);
		}
		StringBuilder message = new StringBuilder();
		// Each message ends with a newline and no cause is kept; e.g. messages "a" and "b" give
		// "a\nb\n", and a null message is appended as "null".
		for (Exception exception : exceptions) {
			message.append(exception.getMessage() + "\n");
		}
		return new LifecycleException(message.toString());
	}

	/**
	 * 将异常转换成生命周期异常，并返回
	 * 
	 */
	public static LifecycleException wrap(Exception exception) {
		if(exception == null) {
			return null;
		}
		if(exception instanceof LifecycleException) {
			return (LifecycleException)exception;
		}
		// Other exceptions keep their message and become the cause.
		return new LifecycleException(exception.getMessage(), exception);
	}
}
