/*
 * Base for listener service configurations that carry their own flow control settings, starting
 * from an empty FlowControlConfig for each instance. It also offers a helper that registers the
 * flow control element rules on a Digester.
 */
package cn.com.drabevia.afa.core.config;

import cn.com.drabevia.afa.core.config.loader.rule.FlowCtrRuleSetUtils;
import cn.com.drabevia.afa.core.config.loader.rule.RuleSetSupport;

import org.apache.commons.digester3.Digester;

/**
 * 本类用于需要流控配置功能的ServiceConfig
 *
 */
public abstract class FlowControllableServiceConfig extends LsrServiceConfig{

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

	/**
     * 添加FCElement的规则
     *
     * @param digester
     *            Digester实例
     * @param ruleSupport
     *            RuleSetSupport实例
     */
	protected static void addFCElemntRules(Digester digester, RuleSetSupport ruleSupport,String parentPattern) {
		// Delegates unchanged to FlowCtrRuleSetUtils and passes parentPattern through.
		FlowCtrRuleSetUtils.addFCElemntRules(digester, ruleSupport, parentPattern);
	}
}
