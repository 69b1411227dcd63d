package cn.com.drabevia.afa.core.scoreboard;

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
	Unknown
}
