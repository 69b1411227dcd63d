/*
 * Stand-in for the maker's logging facade: each call hands on to an slf4j logger.
 */
package cn.com.drabevia.logging;

/**
 * Each level check and log call goes unchanged to the wrapped slf4j logger, which does the
 * formatting and output.
 */
public class Logger {
	private final org.slf4j.Logger delegate;

	Logger(org.slf4j.Logger delegate) {
		this.delegate = delegate;
	}

	public boolean isDebugEnabled() { return delegate.isDebugEnabled(); }
	public boolean isInfoEnabled() { return delegate.isInfoEnabled(); }
	public boolean isWarnEnabled() { return delegate.isWarnEnabled(); }
	public boolean isErrorEnabled() { return delegate.isErrorEnabled(); }
	public void debug(String msg) { delegate.debug(msg); }
	public void info(String msg) { delegate.info(msg); }
	public void info(String format, Object arg1, Object arg2) { delegate.info(format, arg1, arg2); }
	public void warn(String msg) { delegate.warn(msg); }
	public void warn(String msg, Throwable t) { delegate.warn(msg, t); }
	public void warn(String format, Object arg) { delegate.warn(format, arg); }
	public void warn(String format, Object arg1, Object arg2) { delegate.warn(format, arg1, arg2); }
	public void error(String msg, Throwable t) { delegate.error(msg, t); }
	public void error(String format, Object[] args) { delegate.error(format, args); }
}
