/*
 * Lets one pattern create different classes: given a mapping, the value of a type attribute on the
 * element picks the class to instantiate and push. Without a mapping it behaves as the library
 * rule for a fixed class.
 */
package cn.com.drabevia.afa.core.config.loader.rule;

import java.util.Map;

import org.xml.sax.Attributes;

/**
 * 对 ObjectCreateRule 改造后: 若配置了类型映射，则根据元素的类型属性值从映射中取得对应的类并创建对象；
 * 否则按原有方式创建对象。
 */
public class ObjectCreateRule extends org.apache.commons.digester3.ObjectCreateRule {
    private String typeAttribute;
    private Map<String, Class<?>> clazzMapping;

    public ObjectCreateRule(Map<String, Class<?>> clazzMapping) {
        this("type", clazzMapping);
    }

    public ObjectCreateRule(String typeAttribute, Map<String, Class<?>> clazzMapping) {
        super("");
        this.typeAttribute = typeAttribute;
        this.clazzMapping = clazzMapping;
    }

    public ObjectCreateRule(Class<?> clazz) {
        super(clazz);
    }

    @Override
    public void begin(String namespace, String name, Attributes attributes) throws Exception {
        if (clazzMapping != null && typeAttribute != null) {
            String type = attributes.getValue(typeAttribute);
            // For type="A" with mapping {A: X.class}, a new X is pushed; an absent attribute gives
            // a null key that finds no class unless the mapping holds one.
            Class<?> clazz = clazzMapping.get(type);
            if (clazz == null) {
                // This is an Error, not an Exception, so handlers that catch Exception let it
                // through.
                throw new Error("Can not find a " + name + " class to create, " + "element = " + name + "["
                        + typeAttribute + "=" + type + "]");
            }
            getDigester().push(clazz.newInstance());
        } else {
            super.begin(namespace, name, attributes);
        }
    }
}
