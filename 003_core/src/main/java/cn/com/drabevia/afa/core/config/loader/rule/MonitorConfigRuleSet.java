/*
 * Registers rules that build a MonitorConfig from the monitor element, an AimMonitorConfig from
 * aimOptions and one AimMonitorConfig.Address per address element. Each set-next call links a
 * child to the object directly beneath it on the stack.
 */
package cn.com.drabevia.afa.core.config.loader.rule;

import cn.com.drabevia.afa.core.config.AimMonitorConfig;
import cn.com.drabevia.afa.core.config.MonitorConfig;

import org.apache.commons.digester3.Digester;

public class MonitorConfigRuleSet extends RuleSetSupport {

    @Override
    public void addRuleInstances(Digester digester) {

        digester.addRule(P_MONITOR, this.createObjectCreateRule(MonitorConfig.class));
        digester.addRule(P_MONITOR, this.createSetPropertiesRule());
        digester.addRule(P_MONITOR, this.createSetNestedPropertiesRule());

        digester.addRule(P_MONITOR_AIM, this.createObjectCreateRule(AimMonitorConfig.class));
        digester.addRule(P_MONITOR_AIM, this.createSetNextRule("setAimMonitorConfig"));
        digester.addRule(P_MONITOR_AIM, this.createSetNestedPropertiesRule());

        digester.addRule(P_MONITOR_AIM_ADDRESS, this.createObjectCreateRule(AimMonitorConfig.Address.class));
        digester.addRule(P_MONITOR_AIM_ADDRESS, this.createSetPropertiesRule());
        digester.addRule(P_MONITOR_AIM_ADDRESS, this.createSetNestedPropertiesRule());
        // This rule is registered last, but set-next acts only when the element closes, after the
        // Address has received its attributes and child elements.
        digester.addRule(P_MONITOR_AIM_ADDRESS, this.createSetNextRule("addAddress"));

    }
}
