package cn.com.drabevia.afa.core.lifecycle;

/**
 * 生命周期管理器接口，提供了组件各个阶段的生命周期方法
 * 
 */
public interface ILifecycle {

	/**
	 * 初始化组件生命周期
	 *
	 * @throws LifecycleException 生命周期异常
	 */
	void init() throws LifecycleException;

	/**
	 * 启动组件
	 *
	 * @throws LifecycleException 生命周期异常
	 */
	void start() throws LifecycleException;

	/**
	 * 暂停组件
	 *
	 * @throws LifecycleException 生命周期异常
	 */
	void suspend() throws LifecycleException;

	/**
	 * 恢复组件
	 *
	 * @throws LifecycleException 生命周期异常
	 */
	void resume() throws LifecycleException;

	/**
	 * 关闭组件
	 *
	 * @throws LifecycleException 生命周期异常
	 */
	void destroy() throws LifecycleException;

	/**
	 * 添加生命周期监听器
	 *
	 * @param listener 生命周期监听器
	 */
	void addLifecycleListener(ILifecycleListener listener);

	/**
	 * 删除生命周期监听器
	 *
	 * @param listener 生命周期监听器
	 */
	void removeLifecycleListener(ILifecycleListener listener);
}
