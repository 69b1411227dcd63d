/*
 * Holds a connection pool's type and its properties, and decodes the password property as it is
 * added, according to the current encipherVersion.
 */
package cn.com.drabevia.afa.core.config;

import cn.com.drabevia.afa.util.EncipherAndDecipherUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * 连接池配置
 *
 */
public class ConnPoolConfig extends BaseConfig {

	private static final String KEY_PASSWORD = "Password"; // 密码 对应key

	/**
	 * Pool type codes stored in type; the default is PT_C3P0.
	 */
	public static final int PT_C3P0 = 0;
	public static final int PT_JNDI = 1;
	public static final int PT_UCP = 2;

	private static final int NEW_VERSION_ENCIPHER = 1; // 3des 加密
	private static final int OLD_VERSION_ENCIPHER = 2; // base64 编码

	// 连接池类型
	private int type = PT_C3P0;

	// 密码加密方式，新为 1，旧为 2
	private int encipherVersion = OLD_VERSION_ENCIPHER;

	private Map<String, String> properties = new HashMap<String, String>(); // 属性

	public ConnPoolConfig() {
		super();
	}

	public Map<String, String> getProperties() {
		return properties;
	}

	public void addProperty(String propertyName, String propertyValue) {
		// 密码解密
		if (KEY_PASSWORD.equals(propertyName)) {
			// The version is read when the password is added, so setEncipherVersion must run
			// before addProperty for Password; with the default version 2 the value goes through
			// decodeBase64.
			if (getEncipherVersion() == NEW_VERSION_ENCIPHER) {
				properties.put(propertyName, EncipherAndDecipherUtils.decode3Des(propertyValue));
			} else if (getEncipherVersion() == OLD_VERSION_ENCIPHER) {
				properties.put(propertyName, EncipherAndDecipherUtils.decodeBase64(propertyValue));
			}
		} else {
			// Other keys are stored as given, and a repeated key overwrites the earlier value.
			properties.put(propertyName, propertyValue);
		}
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getEncipherVersion() {
		return encipherVersion;
	}

	public void setEncipherVersion(int encipherVersion) {
		this.encipherVersion = encipherVersion;
	}

}
