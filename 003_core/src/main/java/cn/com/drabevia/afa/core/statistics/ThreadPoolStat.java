/*
 * Serializable, read-only snapshot of a module's thread pool: pool size, active threads, queued
 * tasks and completed tasks, all fixed at construction.
 */
package cn.com.drabevia.afa.core.statistics;

import java.io.Serializable;

/**
 * 模块线程池的统计快照
 */
public class ThreadPoolStat implements Serializable {
	private static final long serialVersionUID = 1L;

	private int poolSize;
	private int activeCount;
	private int queueSize;
	private long completedTaskCount;

	/**
	 * This form leaves every count at 0.
	 */
	public ThreadPoolStat() {
	}

	public ThreadPoolStat(int poolSize, int activeCount, int queueSize, long completedTaskCount) {
		this.poolSize = poolSize;
		this.activeCount = activeCount;
		this.queueSize = queueSize;
		this.completedTaskCount = completedTaskCount;
	}

	public int getPoolSize() {
		return poolSize;
	}

	public int getActiveCount() {
		return activeCount;
	}

	public int getQueueSize() {
		return queueSize;
	}

	public long getCompletedTaskCount() {
		return completedTaskCount;
	}

	@Override
	public String toString() {
		// Example: new ThreadPoolStat(4, 2, 0, 10) gives ThreadPoolStat [poolSize=4,
		// activeCount=2, queueSize=0, completedTaskCount=10].
		return "ThreadPoolStat [poolSize=" + poolSize + ", activeCount=" + activeCount + ", queueSize=" + queueSize
				+ ", completedTaskCount=" + completedTaskCount + "]";
	}
}
