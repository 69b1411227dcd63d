/*
 * Loads the platform config with PlatformConfigRuleSet, from the given bytes or from the config
 * file. It rejects a null root with ConfigException. It then calls moveScriptPathToSvc before
 * returning, so callers receive a config that has already been adjusted.
 */
package cn.com.drabevia.afa.core.config.loader;

import cn.com.drabevia.afa.core.config.ConfigException;
import cn.com.drabevia.afa.core.config.PlatformConfig;
import cn.com.drabevia.afa.core.config.loader.rule.PlatformConfigRuleSet;

import org.apache.commons.digester3.RuleSet;

public class PlatformConfigLoader extends AbstractConfigLoader<PlatformConfig> {

    public PlatformConfigLoader() {
    }

    public PlatformConfigLoader(byte[] configContents) {
        super(configContents);
    }

    @Override
    public PlatformConfig load() throws ConfigException {
        // Delegates parsing, reading, locking and error wrapping to AbstractConfigLoader.
        PlatformConfig config = super.load();
        // Digester returns null when the rules built no root object, which is why a null result is
        // reported as a wrong root element.
        if (config == null) {
            throw new ConfigException("The root element of the platform config is not <platform>");
        }
        // 加载后将脚本路径移动到svc配置中
        config.moveScriptPathToSvc();
        return config;
    }

    @Override
    protected RuleSet createRuleSet() {
        return new PlatformConfigRuleSet();
    }

}
