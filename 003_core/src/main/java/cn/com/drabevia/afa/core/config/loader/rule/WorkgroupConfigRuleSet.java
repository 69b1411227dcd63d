/*
 * Registers the rules that build a WorkgroupConfig for each workgroup element and pulls in the
 * lsr, svc, out and dcm rule sets. After each rule set it adds the set-next rule that links the
 * created object to the WorkgroupConfig beneath it. PlatformConfigRuleSet links each workgroup to
 * the platform.
 */
package cn.com.drabevia.afa.core.config.loader.rule;

import cn.com.drabevia.afa.core.config.WorkgroupConfig;

import org.apache.commons.digester3.Digester;

public class WorkgroupConfigRuleSet extends RuleSetSupport {

    @Override
    public void addRuleInstances(Digester digester) {
        digester.addRule(P_WORKGROUP, this.createObjectCreateRule(WorkgroupConfig.class));
        digester.addRule(P_WORKGROUP, this.createSetPropertiesRule());
        digester.addRule(P_WORKGROUP, this.createSetNestedPropertiesRule());

        /* *************** lsrs ***************************** */
        digester.addRuleSet(new LsrConfigRuleSet());
        digester.addRule(P_LSR, this.createSetNextRule("addLsrConfig"));

        /* ****************svc ************************** */
        digester.addRuleSet(new SvcConfigRuleSet());
        // When svc closes, the WorkgroupConfig is the object just below the SvcConfig, so
        // setSvcConfig targets the enclosing workgroup.
        digester.addRule(P_SVC, this.createSetNextRule("setSvcConfig"));

        /* *********** outs ************************* */
        digester.addRuleSet(new OutConfigRuleSet());
        digester.addRule(P_OUT, this.createSetNextRule("addOutConfig"));

        /* ************ dcm ***************************** */
        digester.addRuleSet(new DcmConfigRuleSet());
        digester.addRule(P_DCM, this.createSetNextRule("setDcmConfig"));
    }

}
