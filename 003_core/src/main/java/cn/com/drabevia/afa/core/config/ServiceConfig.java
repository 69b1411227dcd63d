/*
 * Abstract base for service configurations: a string identifier plus the service class name that
 * each subclass supplies.
 */
package cn.com.drabevia.afa.core.config;

/**
 * 配置文件中的服务的配置信息。
 *
 */
public abstract class ServiceConfig extends BaseConfig {

	// Service标识符
	private String identifier;

	public abstract String getServiceClassName();

	public ServiceConfig() {
		super();
	}

	public String getIdentifier() {
		return identifier;
	}

	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}
}
