/*
 * Finds one workgroup's config by id by loading the whole platform config from the config file on
 * every call. An unknown id raises ConfigException instead of returning null, so callers always
 * get a workgroup or an exception.
 */
package cn.com.drabevia.afa.core.config.loader;

import cn.com.drabevia.afa.core.config.ConfigException;
import cn.com.drabevia.afa.core.config.PlatformConfig;
import cn.com.drabevia.afa.core.config.WorkgroupConfig;

/**
 * 根据工作组id加载工作组配置信息
 * 
 *
 */
public class WorkgroupConfigLoader implements IConfigLoader<WorkgroupConfig> {

    private int gid;

    public WorkgroupConfigLoader(int gid) {
        this.gid = gid;
    }

    @Override
    public WorkgroupConfig load() throws ConfigException {
        // The no-arg loader always reads the config file, so each call opens, locks and parses it
        // again.
        PlatformConfig platformConfig = new PlatformConfigLoader().load();
        WorkgroupConfig groupConfig = platformConfig.getWorkgroupConfig(gid);
        // getWorkgroupConfig gives null for an unknown gid, and that null becomes an exception
        // that names the id.
        if (groupConfig == null) {
            throw new ConfigException("Cannot find a workgroup with id[" + gid + "]");
        }
        return groupConfig;
    }

}
