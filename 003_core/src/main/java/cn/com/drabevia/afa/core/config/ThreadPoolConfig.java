/*
 * Mutable holder for svc thread pool sizing, with every value 0 until its setter runs.
 */
package cn.com.drabevia.afa.core.config;

/**
 * svc线程池配置（platform/workgroups/workgroup/svc/threadPool）
 */
public class ThreadPoolConfig {

	/**
	 * No setter validates its value, and nothing here checks that minSize stays at or below
	 * maxSize.
	 */
	private int minSize;
	private int maxSize;
	private int queueSize;
	private long keepAliveTime;

	public ThreadPoolConfig() {
	}

	public int getMinSize() {
		return minSize;
	}

	public void setMinSize(int minSize) {
		this.minSize = minSize;
	}

	public int getMaxSize() {
		return maxSize;
	}

	public void setMaxSize(int maxSize) {
		this.maxSize = maxSize;
	}

	public int getQueueSize() {
		return queueSize;
	}

	public void setQueueSize(int queueSize) {
		this.queueSize = queueSize;
	}

	public long getKeepAliveTime() {
		return keepAliveTime;
	}

	public void setKeepAliveTime(long keepAliveTime) {
		this.keepAliveTime = keepAliveTime;
	}
}
