/*
 * Stand-in for the platform launcher (the start script's main class, not in this repository).
 * It runs InstBootstrap.start: the licence is checked first, and with the licence stand-in that
 * always refuses, every start ends with the licence error before createEngine is reached.
 */
package cn.com.drabevia.afa.stubs.platform;

import cn.com.drabevia.afa.core.InstBootstrap;
import cn.com.drabevia.afa.core.PathUtils;
import cn.com.drabevia.afa.core.lifecycle.ILifecycle;
import cn.com.drabevia.afa.util.JVMShutdownUtil;

public class PlatformLauncher extends InstBootstrap {

	/**
	 * Usage: PlatformLauncher [platform.xml] (or -Dplatform.config.file=platform.xml)
	 */
	public static void main(String[] args) {
		if (args.length > 0) {
			PathUtils.saveConfigPath(args[0]);
		}
		try {
			new PlatformLauncher().start(args);
		} catch (Throwable e) {
			System.err.println("Platform start failed: " + e.getMessage());
			System.exit(1);
		}
	}

	@Override
	protected ILifecycle createEngine(String[] args) {
		final EngineStandIn engine = new EngineStandIn();
		// Destroying the engine on JVM shutdown fires DESTROYED, so start() returns.
		JVMShutdownUtil.addHook("engine", new Runnable() {
			public void run() {
				try {
					engine.destroy();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		return engine;
	}
}
