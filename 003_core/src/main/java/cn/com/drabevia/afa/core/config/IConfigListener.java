package cn.com.drabevia.afa.core.config;

/**
 * 配置信息变更监听器。
 *
 */
public interface IConfigListener {

	/**
	 * 配置信息变更时将调用此方法。
	 *
	 * @param config
	 *            within which changed
	 * @throws ConfigException
	 *             if it cannot initialize behaviors with the new configuration
	 */
	void configChanged(Object config) throws ConfigException;

}
