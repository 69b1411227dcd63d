/*
 * Registers rules that build an LsrConfig for each lsr element in a workgroup, including its
 * flowControl section and its service children. Each service's class is picked by its type
 * attribute from the @ServiceConf classes of the LSR module.
 */
package cn.com.drabevia.afa.core.config.loader.rule;

import cn.com.drabevia.afa.core.ModuleType;
import cn.com.drabevia.afa.core.config.LsrConfig;

import java.util.Map;

import org.apache.commons.digester3.Digester;

public class LsrConfigRuleSet extends RuleSetSupport {

    @Override
    public void addRuleInstances(Digester digester) {
        digester.addRule(P_LSR, this.createObjectCreateRule(LsrConfig.class));
        digester.addRule(P_LSR, this.createSetPropertiesRule());
        digester.addRule(P_LSR, this.createSetNestedPropertiesRule());

        // 添加流量控制部分配置
        FlowCtrRuleSetUtils.addFCElemntRules(digester, this, P_LSR);

        // If no LSR service classes are found, the mapping is empty, so any service element finds
        // no class and the create rule throws.
        Map<String, Class<?>> mapping = this.getServiceConfigClassMapping(ModuleType.LSR);
        digester.addRule(P_LSR_SERVICE, this.createObjectCreateRule(mapping));
        digester.addRule(P_LSR_SERVICE, this.createSetNextRule("addServiceConfig"));
        digester.addRule(P_LSR_SERVICE, this.createSetPropertiesRule());
        digester.addRule(P_LSR_SERVICE, this.createSetNestedPropertiesRule());

        // 给 Service 添加个性化 Rule
        this.addCustomRuleForService(digester, mapping.values());
    }

}
