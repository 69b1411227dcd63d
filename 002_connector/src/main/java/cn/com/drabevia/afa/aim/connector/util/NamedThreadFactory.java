/*
 * Gives each thread it creates the name prefix-n, with n counting from 1 for each factory
 * instance, and the daemon flag fixed when the factory was built.
 */
package cn.com.drabevia.afa.aim.connector.util;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Names the threads prefix-1, prefix-2, ...
 */
public class NamedThreadFactory implements ThreadFactory {

	/**
	 * Shared by every thread this factory makes, so names stay unique even when newThread is
	 * called concurrently.
	 */
	private final AtomicInteger threadNumber = new AtomicInteger(1);

	private final String prefix;

	private final boolean daemon;

	public NamedThreadFactory(String prefix) {
		this(prefix, false);
	}

	public NamedThreadFactory(String prefix, boolean daemon) {
		this.prefix = prefix;
		this.daemon = daemon;
	}

	@Override
	public Thread newThread(Runnable runnable) {
		Thread thread = new Thread(runnable, prefix + "-" + threadNumber.getAndIncrement());
		// Daemon threads do not keep the JVM running; the one-argument constructor makes
		// non-daemon threads.
		thread.setDaemon(daemon);
		return thread;
	}
}
