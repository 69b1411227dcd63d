/*
 * Names the five lifecycle steps as reusable commands, each delegating to the matching ILifecycle
 * method. AbstractLifecycle.executeCommand takes one of these with an array of components to apply
 * the same step to all of them.
 */
package cn.com.drabevia.afa.core.lifecycle;

/**
 * 生命周期命令接口
 * 
 */
public interface ILifecycleCommand {

	/**
	 * 初始化组件生命周期命令
	 */
	ILifecycleCommand INIT = new ILifecycleCommand() {
		// Going through init keeps the target's own state guards, so an already initialized
		// component ignores this command.
		public void execute(ILifecycle lifecycle) throws LifecycleException {
			lifecycle.init();
		}
	};

	/**
	 * 启动组件生命周期命令
	 */
	ILifecycleCommand START = new ILifecycleCommand() {
		public void execute(ILifecycle lifecycle) throws LifecycleException {
			lifecycle.start();
		}
	};

	/**
	 * 销毁组件生命周期命令
	 */
	ILifecycleCommand DESTROY = new ILifecycleCommand() {
		public void execute(ILifecycle lifecycle) throws LifecycleException {
			lifecycle.destroy();
		}
	};

	/**
	 * 恢复组件生命周期命令
	 */
	ILifecycleCommand RESUME = new ILifecycleCommand() {
		public void execute(ILifecycle lifecycle) throws LifecycleException {
			lifecycle.resume();
		}
	};

	/**
	 * 暂停组件生命周期命令
	 */
	ILifecycleCommand SUSPEND = new ILifecycleCommand() {
		public void execute(ILifecycle lifecycle) throws LifecycleException {
			lifecycle.suspend();
		}
	};

	/**
	 * 执行组件生命周期命令
	 * 
	 * @param lifecycle 组件生命周期管理器
	 * 
	 * @throws LifecycleException 生命周期异常
	 */
	void execute(ILifecycle lifecycle) throws LifecycleException;
}
