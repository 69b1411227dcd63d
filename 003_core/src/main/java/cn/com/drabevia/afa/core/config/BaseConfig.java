/*
 * Superclass that gives config types a mutable int id, which is 0 until setId is called.
 */
package cn.com.drabevia.afa.core.config;

/**
 * 配置信息的基类，持有配置元素的id属性。
 */
public class BaseConfig {

	private int id;

	public BaseConfig() {
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}
}
