/*
 * Holds a module's list of service configurations in insertion order, with lookup by id.
 */
package cn.com.drabevia.afa.core.config;

import java.util.ArrayList;
import java.util.List;

/**
 * 配置文件中模块的Service配置信息。
 *
 */
public class ModuleConfig extends BaseConfig {

	// Service列表
	private List<ServiceConfig> serviceConfigs = new ArrayList<ServiceConfig>();

	public ModuleConfig() {
		super();
	}

	public List<ServiceConfig> getServiceConfigs() {
		return serviceConfigs;
	}

	public void addServiceConfig(ServiceConfig serviceConfig) {
		this.serviceConfigs.add(serviceConfig);
	}

	/**
	 * 获取含有ServiceConfig中指定ID的配置信息。<br>
	 * <br>
	 *
	 * @param sid
	 *            ServiceConfig的ID
	 *
	 * @return ServiceConfig 实例，找不到时返回null
	 */
	public ServiceConfig getServiceConfig(int sid) {
		// A linear scan returns the first match, so with duplicate ids the earliest added wins; no
		// match returns null.
		for (ServiceConfig serviceConfig : serviceConfigs) {
			if (serviceConfig.getId() == sid) {
				return serviceConfig;
			}
		}

		return null;
	}
}
