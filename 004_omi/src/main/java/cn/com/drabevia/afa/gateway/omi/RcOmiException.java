/*
 * Checked exception for registry-center management failures, built from any mix of a message and
 * an underlying cause.
 */
package cn.com.drabevia.afa.gateway.omi;

/**
 * 注册中心异常管理.<br>
 **/
public class RcOmiException extends Exception {
	private static final long serialVersionUID = 540694115691018283L;
	
	
	public RcOmiException() {
		super();
	}
	public RcOmiException(String msg) {
		super(msg);
	}
	public RcOmiException(Throwable cause) {
		super(cause);
	}
	public RcOmiException(String msg,Throwable cause) {
		super(msg,cause);
	}
	
}
