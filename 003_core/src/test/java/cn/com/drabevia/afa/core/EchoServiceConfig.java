package cn.com.drabevia.afa.core;

import cn.com.drabevia.afa.core.config.LsrServiceConfig;
import cn.com.drabevia.afa.core.config.annotation.ServiceConf;

/**
 * Test service type "echo" under an lsr: stands in for an engine's listener service config.
 */
@ServiceConf(moduleType = ModuleType.LSR, serviceType = "echo")
public class EchoServiceConfig extends LsrServiceConfig {

	@Override
	public String getServiceClassName() {
		return EchoService.class.getName();
	}
}
