/*
 * Registers the rules for a workgroup's svc element: a SvcConfig filled from its child elements
 * and script paths, one sub-object each for applog, threadPool, paramMemorize, priority and
 * hibernate, and one per dbConnPool. Each sub-object is created on the stack above the SvcConfig
 * and handed to it by a set-next call when its element closes. Deeper elements such as property,
 * paramSource and trade call methods on whichever object is on top at that point.
 * WorkgroupConfigRuleSet adds the setSvcConfig link.
 */
package cn.com.drabevia.afa.core.config.loader.rule;

import cn.com.drabevia.afa.core.config.ConnPoolConfig;
import cn.com.drabevia.afa.core.config.HibernateConfig;
import cn.com.drabevia.afa.core.config.LogConfig;
import cn.com.drabevia.afa.core.config.ParamMemorizeConfig;
import cn.com.drabevia.afa.core.config.PriorityConfig;
import cn.com.drabevia.afa.core.config.SvcConfig;
import cn.com.drabevia.afa.core.config.ThreadPoolConfig;

import org.apache.commons.digester3.Digester;

public class SvcConfigRuleSet extends RuleSetSupport {

    /* *********PlatformConfig.workgroups.workgroup.svc ************* */

    private static final String P_SVC_SCRIPTPATH = "platform/workgroups/workgroup/svc/scriptPaths/scriptPath";

    private static final String P_SVC_APPLOG = "platform/workgroups/workgroup/svc/applog";

    private static final String P_SVC_THREADPOOL = "platform/workgroups/workgroup/svc/threadPool";

    private static final String P_SVC_DBCONNPOOL = "platform/workgroups/workgroup/svc/dbConnPools/dbConnPool";

    private static final String P_SVC_DBCONNPOOL_PROPERTY = "platform/workgroups/workgroup/svc/dbConnPools/dbConnPool/property";

    private static final String P_SVC_PARAMMEMORIZE = "platform/workgroups/workgroup/svc/paramMemorize";

    private static final String P_SVC_PARAMMEMORIZE_PARAMSOURCE = "platform/workgroups/workgroup/svc/paramMemorize/paramSources/paramSource";

    private static final String P_SVC_PRIORITY = "platform/workgroups/workgroup/svc/priority";

    private static final String P_SVC_PRIORITY_LOW_TRADE = "platform/workgroups/workgroup/svc/priority/low/trade";

    private static final String P_SVC_PRIORITY_HIGH_TRADE = "platform/workgroups/workgroup/svc/priority/high/trade";

    private static final String P_SVC_HIBERNATE = "platform/workgroups/workgroup/svc/hibernate";

    private static final String P_SVC_HB_SESSION_FACTORY = "platform/workgroups/workgroup/svc/hibernate/sessionFactory";

    private static final String P_SVC_HB_SESSION_FACTORY_PROPERTY = "platform/workgroups/workgroup/svc/hibernate/sessionFactory/property";

    @Override
    public void addRuleInstances(Digester digester) {

        /* ********************* svc *************************** */
        digester.addRule(P_SVC, this.createObjectCreateRule(SvcConfig.class));
        digester.addRule(P_SVC, this.createSetNestedPropertiesRule());
        // No object is created for scriptPaths, so each scriptPath's body text is passed to
        // addScriptPath on the SvcConfig.
        digester.addRule(P_SVC_SCRIPTPATH, this.createCallMethodRule("addScriptPath", 0));

        /* ********************* applog ************************* */
        digester.addRule(P_SVC_APPLOG, this.createObjectCreateRule(LogConfig.class));
        digester.addRule(P_SVC_APPLOG, this.createSetNextRule("setLogConfig"));
        digester.addRule(P_SVC_APPLOG, this.createSetNestedPropertiesRule());
        // bufferSize and maxFileSize have explicit call-method rules; each passes the child's body
        // text as the single argument to the LogConfig.
        digester.addRule(P_SVC_APPLOG + "/bufferSize", this.createCallMethodRule("setBufferSize", 0));
        digester.addRule(P_SVC_APPLOG + "/maxFileSize", this.createCallMethodRule("setMaxFileSize", 0));

        /* ********************** threadPool ********************** */
        digester.addRule(P_SVC_THREADPOOL, this.createObjectCreateRule(ThreadPoolConfig.class));
        digester.addRule(P_SVC_THREADPOOL, this.createSetNextRule("setThreadPoolConfig"));
        digester.addRule(P_SVC_THREADPOOL, this.createSetNestedPropertiesRule());

        /* ******************* dbConnPools **************************** */
        digester.addRule(P_SVC_DBCONNPOOL, this.createObjectCreateRule(ConnPoolConfig.class));
        digester.addRule(P_SVC_DBCONNPOOL, this.createSetNextRule("addConnPoolConfig"));
        // dbConnPool is configured only from its attributes; further settings arrive through its
        // property children.
        digester.addRule(P_SVC_DBCONNPOOL, this.createSetPropertiesRule());
        // For a property with name="A" and value="B", this calls addProperty("A", "B") on the
        // ConnPoolConfig on top of the stack.
        digester.addRule(P_SVC_DBCONNPOOL_PROPERTY, this.createCallMethodRule("addProperty", 2));
        digester.addRule(P_SVC_DBCONNPOOL_PROPERTY, this.createCallParamRule(0, "name"));
        digester.addRule(P_SVC_DBCONNPOOL_PROPERTY, this.createCallParamRule(1, "value"));

        /* ************** paramMemorize ********************************* */
        digester.addRule(P_SVC_PARAMMEMORIZE, this.createObjectCreateRule(ParamMemorizeConfig.class));
        digester.addRule(P_SVC_PARAMMEMORIZE, this.createSetNextRule("setParamMemorizeConfig"));
        digester.addRule(P_SVC_PARAMMEMORIZE, this.createSetNestedPropertiesRule());
        // Each paramSource adds its body text to the ParamMemorizeConfig.
        digester.addRule(P_SVC_PARAMMEMORIZE_PARAMSOURCE, this.createCallMethodRule("addParamSource", 0));

        /* ****************** priority *************************** */
        digester.addRule(P_SVC_PRIORITY, this.createObjectCreateRule(PriorityConfig.class));
        digester.addRule(P_SVC_PRIORITY, this.createSetNextRule("setPriorityConfig"));
        digester.addRule(P_SVC_PRIORITY, this.createSetNestedPropertiesRule());
        // The low and high elements create no object, so a trade under low with mc="A" tc="B"
        // calls addLowPriorityTrade("A", "B") on the PriorityConfig.
        digester.addRule(P_SVC_PRIORITY_LOW_TRADE, this.createCallMethodRule("addLowPriorityTrade", 2));
        digester.addRule(P_SVC_PRIORITY_LOW_TRADE, this.createCallParamRule(0, "mc"));
        digester.addRule(P_SVC_PRIORITY_LOW_TRADE, this.createCallParamRule(1, "tc"));
        // High-priority trades use the same mc and tc attribute pair but a separate method.
        digester.addRule(P_SVC_PRIORITY_HIGH_TRADE, this.createCallMethodRule("addHighPriorityTrade", 2));
        digester.addRule(P_SVC_PRIORITY_HIGH_TRADE, this.createCallParamRule(0, "mc"));
        digester.addRule(P_SVC_PRIORITY_HIGH_TRADE, this.createCallParamRule(1, "tc"));

        /* *********************** hibernate ******************** */
        digester.addRule(P_SVC_HIBERNATE, this.createObjectCreateRule(HibernateConfig.class));
        digester.addRule(P_SVC_HIBERNATE, this.createSetNextRule("setHibernateConfig"));
        // Like dbConnPool, hibernate and its session factories are configured from attributes
        // only, not from child elements.
        digester.addRule(P_SVC_HIBERNATE, this.createSetPropertiesRule());
        digester.addRule(P_SVC_HB_SESSION_FACTORY, this.createObjectCreateRule(HibernateConfig.SessionFactoryConfig.class));
        // When a sessionFactory closes, its config sits above the HibernateConfig, so
        // addSessionFactoryConfig is called on the HibernateConfig.
        digester.addRule(P_SVC_HB_SESSION_FACTORY, this.createSetNextRule("addSessionFactoryConfig"));
        digester.addRule(P_SVC_HB_SESSION_FACTORY, this.createSetPropertiesRule());
        // These properties go to the SessionFactoryConfig on top of the stack, not to the
        // HibernateConfig below it.
        digester.addRule(P_SVC_HB_SESSION_FACTORY_PROPERTY, this.createCallMethodRule("addProperty", 2));
        digester.addRule(P_SVC_HB_SESSION_FACTORY_PROPERTY, this.createCallParamRule(0, "name"));
        digester.addRule(P_SVC_HB_SESSION_FACTORY_PROPERTY, this.createCallParamRule(1, "value"));
    }
}
