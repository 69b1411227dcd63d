/*
 * Checked exception with the four standard constructors; PlatformEnviroment catches the one from
 * PlatformConfigLoader.load and logs only its message.
 */
package cn.com.drabevia.afa.core.config;

/**
 * 配置信息加载或变更时的异常
 */
public class ConfigException extends Exception {

	private static final long serialVersionUID = 1L;

	public ConfigException() {
		super();
	}

	public ConfigException(String message) {
		super(message);
	}

	public ConfigException(Throwable cause) {
		super(cause);
	}

	public ConfigException(String message, Throwable cause) {
		super(message, cause);
	}
}
