/*
 * Listener module configuration that adds a flow control setting, starting as an empty
 * FlowControlConfig for each instance.
 */
package cn.com.drabevia.afa.core.config;

/**
 * 监听服务器配置信息
 *
 */
public class LsrConfig extends ModuleConfig {

	private FlowControlConfig flowControlConfig = new FlowControlConfig();

	/**
	 * 返回流控配置信息
	 */
	public FlowControlConfig getFlowControlConfig() {
		return flowControlConfig;
	}

	/**
	 * 设置流控配置信息
	 */
	public void setFlowControlConfig(FlowControlConfig flowControlConfig) {
		this.flowControlConfig = flowControlConfig;
	}

}
