package cn.com.drabevia.afa.core.config;

/**
 * OUT模块的配置
 *
 */
public class OutConfig extends ModuleConfig {

	// 目前无其他扩展配置，均使用ModuleConfig的配置
}
