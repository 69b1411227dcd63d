/*
 * Checked exception whose constructors always require a message, with an optional cause.
 */
package cn.com.drabevia.afa.core.deployment;

/**
 * 部署或卸载资源时的异常
 */
public class DeployException extends Exception {

	private static final long serialVersionUID = 1L;

	public DeployException(String message) {
		super(message);
	}

	public DeployException(String message, Throwable cause) {
		super(message, cause);
	}
}
