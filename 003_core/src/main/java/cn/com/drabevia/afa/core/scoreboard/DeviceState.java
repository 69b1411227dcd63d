package cn.com.drabevia.afa.core.scoreboard;

import cn.com.drabevia.afa.core.lifecycle.LifecycleState;

/**
 * 记分板中维护的设备运行状态枚举
 * 
 */
public enum DeviceState {
	/**
	 * 启动中
	 */
	Starting,
	/**
	 * 运行中
	 */
	Running,
	/**
	 * 停止中
	 */
	Stopping,
	/**
	 * 已停止
	 */
	Stopped,
	/**
	 * 暂停中
	 */
	Suspending,
	/**
	 * 已暂停
	 */
	Suspended,
	/**
	 * 恢复中
	 */
	Resuming,
	/**
	 * 未知状态
	 */
	Unknown;

	/**
	 * The state a module or service shows on the scoreboard once its lifecycle reaches the given
	 * state; null for NEW, INITIALIZING, INITIALIZED and FAILED, which leave the entry unchanged.
	 */
	public static DeviceState of(LifecycleState state) {
		switch (state) {
		case STARTING:
			return Starting;
		case SUSPENDING:
			return Suspending;
		case SUSPENDED:
			return Suspended;
		case RESUMING:
			return Resuming;
		case RESUMED:
		case STARTED:
			return Running;
		case DESTROYING:
			return Stopping;
		case DESTROYED:
			return Stopped;
		default:
			return null;
		}
	}
}
