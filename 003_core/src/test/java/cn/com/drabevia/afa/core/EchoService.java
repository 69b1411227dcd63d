package cn.com.drabevia.afa.core;

import cn.com.drabevia.afa.core.config.ServiceConfig;

/**
 * Test service: stands in for an engine's service, created by ServiceFactory.
 */
public class EchoService extends AbstractService<ServiceConfig> {

	public EchoService(IModule module, ServiceConfig config) {
		super(module, config);
	}

	@Override
	public void configChanged(Object config) {
		this.config = (ServiceConfig) config;
	}
}
