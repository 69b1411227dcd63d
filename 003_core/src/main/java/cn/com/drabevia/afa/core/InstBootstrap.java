/*
 * Runs one engine instance per start call. It starts a License, builds the engine through the
 * subclass, starts it and blocks until the engine reports DESTROYED, then destroys the License. A
 * listener on the engine logs the license details once started and deletes the starting-state file
 * on STARTED or FAILED.
 */
package cn.com.drabevia.afa.core;

import cn.com.drabevia.afa.core.license.License;
import cn.com.drabevia.afa.core.lifecycle.ILifecycle;
import cn.com.drabevia.afa.core.lifecycle.ILifecycleListener;
import cn.com.drabevia.afa.core.lifecycle.LifecycleEvent;
import cn.com.drabevia.afa.core.lifecycle.LifecycleState;

import java.io.File;
import java.util.concurrent.CountDownLatch;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class InstBootstrap {
	private static final Logger logger = LoggerFactory.getLogger(InstBootstrap.class);
	
	public void start(String[] args) throws Throwable {
		License license = new License();
		
		license.start();
		try {
			startEngine(args, license.getDetails());
		} finally {
			// This runs only after startEngine returns or throws, that is, after the engine is
			// destroyed or its start has failed.
			license.destroy();
		}
	}
	
	private void startEngine(String[] args, final String licenseInfo) throws Throwable {
		final CountDownLatch shutdownLatch = new CountDownLatch(1);
		ILifecycle engine = createEngine(args);
		engine.addLifecycleListener(new ILifecycleListener() {

			@Override
			public void lifecycleEvent(LifecycleEvent event) {
				LifecycleState state = event.getState();
				if (state == LifecycleState.STARTED) {
					InstBootstrap.logger.info(licenseInfo);
					
					//Delete the state file
					deleteStateFile();
				} else if (state == LifecycleState.FAILED) {
					//Delete the state file
					deleteStateFile();
				} else if (state == LifecycleState.DESTROYED) {
					shutdownLatch.countDown();
				}
			}
		});
		
		try {
			engine.start();
			// Blocks the calling thread until the DESTROYED event counts the latch down; an
			// interruption is handled by the catch below.
			shutdownLatch.await();
		} catch(Throwable e) {
			try {
				engine.destroy();
			} catch (Throwable t) {
				logger.error(t.getMessage(), t);
			}
			
			// An error from the engine's destroy is only logged, so the caller sees the original
			// failure.
			throw e;
		}
	}
	
	protected abstract ILifecycle createEngine(String[] args);

	private void deleteStateFile() {
		String path = PathUtils.STARTING_STATE_FILE;
		if (path == null || path.trim().isEmpty()) {
			return;
		}
		
		File stateFile = new File(path);
		
		try {
			if (stateFile.exists()) {
				stateFile.delete();
			}
		} catch (Throwable e) {
			logger.error(e.getMessage(), e);
		}
	}
}
