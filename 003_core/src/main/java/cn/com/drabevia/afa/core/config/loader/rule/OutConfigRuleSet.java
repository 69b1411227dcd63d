/*
 * Registers rules that build an OutConfig for each out element in a workgroup, and a service
 * object for each of its services. The service class is chosen by the type attribute from the
 * @ServiceConf classes of the OUT module. WorkgroupConfigRuleSet adds the addOutConfig link.
 */
package cn.com.drabevia.afa.core.config.loader.rule;

import cn.com.drabevia.afa.core.ModuleType;
import cn.com.drabevia.afa.core.config.OutConfig;

import java.util.Map;

import org.apache.commons.digester3.Digester;

public class OutConfigRuleSet extends RuleSetSupport {

    @Override
    public void addRuleInstances(Digester digester) {

        digester.addRule(P_OUT, this.createObjectCreateRule(OutConfig.class));
        digester.addRule(P_OUT, this.createSetPropertiesRule());
        digester.addRule(P_OUT, this.createSetNestedPropertiesRule());

        Map<String, Class<?>> mapping = this.getServiceConfigClassMapping(ModuleType.OUT);
        digester.addRule(P_OUT_SERVICE, this.createObjectCreateRule(mapping));
        digester.addRule(P_OUT_SERVICE, this.createSetNextRule("addServiceConfig"));
        digester.addRule(P_OUT_SERVICE, this.createSetPropertiesRule());
        digester.addRule(P_OUT_SERVICE, this.createSetNestedPropertiesRule());

        // Runs last, so any addRules hooks on the service classes register after the standard
        // service rules.
        this.addCustomRuleForService(digester, mapping.values());
    }

}
