/*
 * Stand-in for the platform engine (the AFA runtime that InstBootstrap.createEngine returns; its
 * workgroups, modules and message bus are not in this repository). It does only what the admin
 * port needs: loads platform.xml, makes the scoreboard through the real factories and serves an
 * IOperationsManager stand-in with the real RpcServer on PlatformConfig.adminPort.
 */
package cn.com.drabevia.afa.stubs.platform;

import cn.com.drabevia.afa.core.PathUtils;
import cn.com.drabevia.afa.core.config.PlatformConfig;
import cn.com.drabevia.afa.core.config.WorkgroupConfig;
import cn.com.drabevia.afa.core.config.loader.PlatformConfigLoader;
import cn.com.drabevia.afa.core.device.DeviceFactory;
import cn.com.drabevia.afa.core.lifecycle.DefaultLifecycle;
import cn.com.drabevia.afa.core.lifecycle.LifecycleException;
import cn.com.drabevia.afa.core.scoreboard.IScoreboard;
import cn.com.drabevia.afa.core.scoreboard.IScoreboardFactory;
import cn.com.drabevia.afa.core.scoreboard.ShmScoreboardFactory;
import cn.com.drabevia.afa.core.scoreboard.SvmScoreboardFactory;
import cn.com.drabevia.afa.rpc.server.RpcServer;
import cn.com.drabevia.afa.util.URL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EngineStandIn extends DefaultLifecycle {
	private static final Logger logger = LoggerFactory.getLogger(EngineStandIn.class);

	private PlatformConfig config;
	private IScoreboard scoreboard;
	private OperationsManagerStandIn operationsManager;
	private RpcServer adminServer;

	@Override
	protected void initInternal() throws LifecycleException {
		try {
			config = new PlatformConfigLoader().load();
		} catch (Exception e) {
			throw new LifecycleException("Cannot load the platform config " + PathUtils.getConfigPath() + ": " + e.getMessage(), e);
		}
		// The shared-memory scoreboard needs -Dscoreboard.file; without it the in-JVM one is used.
		IScoreboardFactory factory = PathUtils.SCOREBOARD_FILE != null ? new ShmScoreboardFactory() : new SvmScoreboardFactory();
		scoreboard = factory.create();
		scoreboard.setHostGroup(DeviceFactory.getVDGroup(0));
		scoreboard.init();
		try {
			for (WorkgroupConfig groupConfig : config.getWorkgroupConfigs()) {
				scoreboard.getGroupScore(groupConfig.getId());
			}
		} catch (Exception e) {
			throw new LifecycleException(e.getMessage(), e);
		}
	}

	@Override
	protected void startInternal() throws LifecycleException {
		operationsManager = new OperationsManagerStandIn(config, scoreboard);
		adminServer = new RpcServer(operationsManager, new URL("rpc", "0.0.0.0", config.getAdminPort()));
		try {
			adminServer.start();
		} catch (Exception e) {
			throw new LifecycleException("Cannot serve the OMI port " + config.getAdminPort() + ": " + e.getMessage(), e);
		}
		logger.info("Engine stand-in started, OMI service on admin port {}", config.getAdminPort());
	}

	@Override
	protected void destroyInternal() throws LifecycleException {
		if (adminServer != null) {
			adminServer.destroy();
		}
		if (scoreboard != null) {
			scoreboard.destroy();
		}
		logger.info("Engine stand-in destroyed");
	}

	public OperationsManagerStandIn getOperationsManager() {
		return operationsManager;
	}
}
