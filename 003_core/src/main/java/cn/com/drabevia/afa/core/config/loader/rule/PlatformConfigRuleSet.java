/*
 * Root rule set: creates the PlatformConfig for the platform element and fills it from version,
 * global settings and script paths. It then pulls in the monitor and workgroup rule sets and links
 * their objects to it. PlatformConfig has no set-next rule, so it stays as the root object of the
 * parse.
 */
package cn.com.drabevia.afa.core.config.loader.rule;

import cn.com.drabevia.afa.core.config.PlatformConfig;

import org.apache.commons.digester3.Digester;

public class PlatformConfigRuleSet extends RuleSetSupport {

    /* ********* PlatformConfig ************* */
    private static final String P_PLATFORM = "platform";

    private static final String P_PLATFORM_VERSION = "platform/version";

    /* ********* PlatformConfig.global ************* */
    private static final String P_GLOBAL = "platform/global";
    private static final String P_GLOBAL_SCRIPTPATH = "platform/global/scriptPaths/scriptPath";

    @Override
    public void addRuleInstances(Digester digester) {
        digester.addRule(P_PLATFORM, this.createObjectCreateRule(PlatformConfig.class));

        /* ******************** global ***************************** */
        digester.addRule(P_PLATFORM_VERSION, this.createCallMethodRule("setVersion", 0));

        // The global element creates no object, so its child elements and its script paths are
        // applied to the PlatformConfig, which is still on top of the stack.
        digester.addRule(P_GLOBAL, this.createSetNestedPropertiesRule());
        digester.addRule(P_GLOBAL_SCRIPTPATH, this.createCallMethodRule("addScriptPath", 0));

        /* ******************** monitorConfig ************************* */
        digester.addRuleSet(new MonitorConfigRuleSet());
        digester.addRule(P_MONITOR, this.createSetNextRule("setMonitorConfig"));

        /* *********************** workgroup ************************** */
        digester.addRuleSet(new WorkgroupConfigRuleSet());
        digester.addRule(P_WORKGROUP, this.createSetNextRule("addWorkgroupConfig"));
    }

}
