package cn.com.drabevia.afa.core.config;

/**
 * OUT服务的配置
 *
 */
public abstract class OutServiceConfig extends ServiceConfig {

	// 目前无其他扩展配置，均使用ServiceConfig的配置
}
