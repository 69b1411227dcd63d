/*
 * Collects Hibernate session factory configurations, each holding a property map;
 * hasSessionFactory reports whether any was added.
 */
package cn.com.drabevia.afa.core.config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Hibernate配置
 *
 */
public class HibernateConfig {

	private List<SessionFactoryConfig> sessionFactoryConfigs = new ArrayList<SessionFactoryConfig>();

	public List<SessionFactoryConfig> getSessionFactoryConfigs() {
		return sessionFactoryConfigs;
	}

	public void addSessionFactoryConfig(SessionFactoryConfig sessionFactoryConfig) {
		this.sessionFactoryConfigs.add(sessionFactoryConfig);
	}

	public boolean hasSessionFactory() {
		return !sessionFactoryConfigs.isEmpty();
	}

	/**
	 * Session工厂配置
	 *
	 */
	public static class SessionFactoryConfig extends BaseConfig {
		private Map<String, String> properties = new HashMap<String, String>();

		public SessionFactoryConfig() {
			super();
		}

		public Map<String, String> getProperties() {
			return properties;
		}

		public void addProperty(String propertyName, String propertyValue) {
			// Names are prefixed unless they already start with hibernate: show_sql becomes
			// hibernate.show_sql, and hibernate.dialect stays as is. The check has no dot, so
			// hibernateFoo also stays unprefixed; a null name throws NullPointerException.
			if (!propertyName.startsWith("hibernate")) {
				propertyName = "hibernate." + propertyName;
			}
			properties.put(propertyName, propertyValue);
		}
	}

}
