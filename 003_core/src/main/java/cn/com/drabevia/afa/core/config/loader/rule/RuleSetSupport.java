/*
 * Shared base for the config rule sets. It holds the element path patterns they match, factory
 * methods for each kind of Digester rule, and a lookup that maps service type names to
 * @ServiceConf classes for one module. Subclasses feed that mapping to the type-selecting
 * ObjectCreateRule for service elements, then call addCustomRuleForService so each selected class
 * can register its own extra rules.
 */
package cn.com.drabevia.afa.core.config.loader.rule;

import cn.com.drabevia.afa.core.ModuleType;
import cn.com.drabevia.afa.core.annotation.AnnotationUtils;
import cn.com.drabevia.afa.core.config.annotation.ServiceConf;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.digester3.BeanPropertySetterRule;
import org.apache.commons.digester3.CallMethodRule;
import org.apache.commons.digester3.CallParamRule;
import org.apache.commons.digester3.Digester;
import org.apache.commons.digester3.Rule;
import org.apache.commons.digester3.RuleSetBase;
import org.apache.commons.digester3.SetNestedPropertiesRule;
import org.apache.commons.digester3.SetNextRule;
import org.apache.commons.digester3.SetPropertiesRule;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class RuleSetSupport extends RuleSetBase {
    private static final Logger logger = LoggerFactory.getLogger(RuleSetSupport.class);

    /**
     * Patterns are full paths from the platform root element, so each matches elements only at
     * that exact nesting.
     */
    protected static final String P_MONITOR = "platform/monitor";
    protected static final String P_MONITOR_AIM = "platform/monitor/aimOptions";
    protected static final String P_MONITOR_AIM_ADDRESS = "platform/monitor/aimOptions/addresses/address";

    protected static final String P_WORKGROUP = "platform/workgroups/workgroup";
    protected static final String P_SVC = "platform/workgroups/workgroup/svc";

    protected static final String P_LSR = "platform/workgroups/workgroup/lsrs/lsr";
    public static final String P_LSR_SERVICE = "platform/workgroups/workgroup/lsrs/lsr/services/service";

    protected static final String P_OUT = "platform/workgroups/workgroup/outs/out";
    public static final String P_OUT_SERVICE = "platform/workgroups/workgroup/outs/out/services/service";

    protected static final String P_DCM = "platform/workgroups/workgroup/dcm";
    public static final String P_DCM_SERVICE = "platform/workgroups/workgroup/dcm/services/service";

    public Rule createObjectCreateRule(Class<?> clazz) {
        return new ObjectCreateRule(clazz);
    }

    /**
     * The type attribute of each element is the key into clazzMapping.
     */
    protected Rule createObjectCreateRule(Map<String, Class<?>> clazzMapping) {
        return new ObjectCreateRule(clazzMapping);
    }

    public Rule createSetNextRule(String methodName) {
        return new SetNextRule(methodName);
    }

    public Rule createSetPropertiesRule() {
        return new SetPropertiesRule();
    }

    public Rule createCallMethodRule(String methodName, int paramCount) {
        return new CallMethodRule(methodName, paramCount);
    }

    public Rule createCallParamRule(int paramIndex, String attributeName) {
        return new CallParamRule(paramIndex, attributeName);
    }

    protected Rule createBeanPropertySetterRule() {
        return new BeanPropertySetterRule();
    }

    public Rule createSetNestedPropertiesRule() {
        SetNestedPropertiesRule rule = new SetNestedPropertiesRule();
        // Child elements that match no property of the bean are skipped instead of raising an
        // error.
        rule.setAllowUnknownChildElements(true);
        return rule;
    }

    /**
     * 获取指定功能模块的所有 ServiceConfig 实现类，按服务类型映射
     * 
     * @param moduleType
     *            功能模块类型
     */
    protected Map<String, Class<?>> getServiceConfigClassMapping(ModuleType moduleType) {
        // The result maps each @ServiceConf serviceType to its class. If two classes share a
        // serviceType and module, only the one seen last stays, and the set's iteration order
        // decides which.
        Map<String, Class<?>> mapping = new HashMap<>();
        // 获取标注了 @ServiceConf 注解的所有类
        Set<String> classNames = getServiceConfigClasses();
        for (String className : classNames) {
            Class<?> clazz = null;
            try {
                // With initialize set to false, static initializers do not run here; a class that
                // fails to load is logged and skipped.
                clazz = Class.forName(className, false, this.getClass().getClassLoader());
            } catch (Exception e) {
                logger.warn("Load class error: {}", e);
                continue;
            }
            ServiceConf serviceConf = clazz.getAnnotation(ServiceConf.class);
            // Classes of other modules are dropped, so the DCM, LSR and OUT rule sets each get
            // only their own service types.
            if (serviceConf != null && serviceConf.moduleType() == moduleType) {
                mapping.put(serviceConf.serviceType(), clazz);
            }
        }
        return mapping;
    }

    private Set<String> getServiceConfigClasses() {
        return AnnotationUtils.getAnnotatedClasses(ServiceConf.class.getName());
    }

    protected void addCustomRuleForService(Digester digester, Collection<Class<?>> serviceConfigClasses) {
        for (Class<?> clazz : serviceConfigClasses) {
            try {
                // getDeclaredMethod finds only a method declared on the class itself with exactly
                // these parameter types; inherited hooks are not found, and classes without the
                // hook are skipped silently.
                Method method = clazz.getDeclaredMethod("addRules", new Class[] { Digester.class, RuleSetSupport.class });
                // The null target means the hook must be static. An instance or inaccessible
                // method fails the invoke, which the catch below logs without stopping the
                // remaining classes.
                method.invoke(null, new Object[] { digester, this });
            } catch (java.lang.NoSuchMethodException ignore) {
            } catch (Exception e) {
                logger.error("Invoke addRules(Digester, RuleSetSupport) error", e);
            }
        }
    }
}
