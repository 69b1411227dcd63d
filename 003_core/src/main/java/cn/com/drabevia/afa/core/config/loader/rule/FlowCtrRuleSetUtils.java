/*
 * Adds rules for a flowControl element under whatever parent pattern the caller passes: they build
 * a FlowControlConfig, fill it from child elements and collect whitelist trades. The parent
 * pattern must already create the object that receives setFlowControlConfig.
 */
package cn.com.drabevia.afa.core.config.loader.rule;

import cn.com.drabevia.afa.core.config.FlowControlConfig;

import org.apache.commons.digester3.Digester;

public class FlowCtrRuleSetUtils {

    private static final String P_FLOW_CONTROL = "/flowControl";
    private static final String P_TRADE = "/whitelist/trade";

    /**
     * 配置流量控制元素
     */
    public static void addFCElemntRules(Digester digester, RuleSetSupport ruleSupport, String parentPattern) {
        // For parent "a/b" the patterns become "a/b/flowControl" and
        // "a/b/flowControl/whitelist/trade".
        String flowControlPattern = parentPattern + P_FLOW_CONTROL;
        String tradePattern = flowControlPattern + P_TRADE;
        digester.addRule(flowControlPattern, ruleSupport.createObjectCreateRule(FlowControlConfig.class));
        digester.addRule(flowControlPattern, ruleSupport.createSetNextRule("setFlowControlConfig"));
        digester.addRule(flowControlPattern, ruleSupport.createSetNestedPropertiesRule());
        // Each trade element calls addToWhitelist on the FlowControlConfig, with its mc and tc
        // attribute values as the two arguments.
        digester.addRule(tradePattern, ruleSupport.createCallMethodRule("addToWhitelist", 2));
        digester.addRule(tradePattern, ruleSupport.createCallParamRule(0, "mc"));
        digester.addRule(tradePattern, ruleSupport.createCallParamRule(1, "tc"));
    }
}
