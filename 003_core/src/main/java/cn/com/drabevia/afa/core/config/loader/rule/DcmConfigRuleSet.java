/*
 * Registers the rules that turn a dcm element inside a workgroup into a DcmConfig, and each of its
 * service children into the @ServiceConf class of the DCM module named by the service's type
 * attribute. WorkgroupConfigRuleSet adds the rule that hands the finished DcmConfig to its
 * workgroup.
 */
package cn.com.drabevia.afa.core.config.loader.rule;

import cn.com.drabevia.afa.core.ModuleType;
import cn.com.drabevia.afa.core.config.DcmConfig;

import java.util.Map;

import org.apache.commons.digester3.Digester;

public class DcmConfigRuleSet extends RuleSetSupport {

    @Override
    public void addRuleInstances(Digester digester) {
        digester.addRule(P_DCM, this.createObjectCreateRule(DcmConfig.class));
        digester.addRule(P_DCM, this.createSetPropertiesRule());
        digester.addRule(P_DCM, this.createSetNestedPropertiesRule());

        Map<String, Class<?>> mapping = this.getServiceConfigClassMapping(ModuleType.DCM);
        digester.addRule(P_DCM_SERVICE, this.createObjectCreateRule(mapping));
        // When a service element closes, the service object is passed to addServiceConfig on the
        // DcmConfig just beneath it on the stack.
        digester.addRule(P_DCM_SERVICE, this.createSetNextRule("addServiceConfig"));
        digester.addRule(P_DCM_SERVICE, this.createSetPropertiesRule());
        digester.addRule(P_DCM_SERVICE, this.createSetNestedPropertiesRule());

        this.addCustomRuleForService(digester, mapping.values());
    }

}
