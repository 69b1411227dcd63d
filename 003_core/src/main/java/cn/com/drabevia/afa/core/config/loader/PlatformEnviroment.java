/*
 * Non-instantiable holder that reads the instance name through PlatformConfigLoader on first use
 * and caches it in a volatile static field.
 */
package cn.com.drabevia.afa.core.config.loader;

import cn.com.drabevia.afa.core.config.ConfigException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 平台运行环境：平台配置（-Dplatform.config.file）中的实例信息，首次取用时加载一次。
 */
public class PlatformEnviroment {

	private static final Logger logger = LoggerFactory.getLogger(PlatformEnviroment.class);

	private static volatile String instanceName;

	private PlatformEnviroment() {
	}

	/**
	 * 平台实例名称（platform/global/instanceName），配置无法加载时为null
	 */
	public static String getInstanceName() {
		// A failed load is only logged and leaves null in place, so each later call tries to load
		// again.
		if (instanceName == null) {
			try {
				instanceName = new PlatformConfigLoader().load().getInstanceName();
			} catch (ConfigException e) {
				logger.error("Cannot load the platform config: {}", e.getMessage());
			}
		}
		return instanceName;
	}
}
