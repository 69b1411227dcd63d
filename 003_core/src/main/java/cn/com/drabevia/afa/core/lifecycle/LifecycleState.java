package cn.com.drabevia.afa.core.lifecycle;

/**
 * 定义生命周期各阶段状态的枚举
 * 
 */
public enum LifecycleState {

	/**
	 * 新建状态
	 */
	NEW,

	/**
	 * 初始化状态
	 */
	INITIALIZING,

	/**
	 * 初始化完成状态
	 */
	INITIALIZED,

	/**
	 * 启动状态
	 */
	STARTING,

	/**
	 * 启动完成状态
	 */
	STARTED,

	/**
	 * 暂停状态
	 */
	SUSPENDING,

	/**
	 * 暂停完成状态
	 */
	SUSPENDED,

	/**
	 * 恢复状态
	 */
	RESUMING,

	/**
	 * 恢复完成状态
	 */
	RESUMED,

	/**
	 * 销毁状态
	 */
	DESTROYING,

	/**
	 * 销毁完成状态
	 */
	DESTROYED,

	/**
	 * 失败状态
	 */
	FAILED;
}
