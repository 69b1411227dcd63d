/*
 * Runs components through a guarded lifecycle. Each public step (init, start, suspend, resume,
 * destroy) is final and synchronized: it checks the current state, moves to a transitional state,
 * calls the subclass hook, then sets the end state, and announces every change to the registered
 * listeners. A hook that throws leaves the component FAILED, and the error comes out as a
 * LifecycleException. needCheckStateTransition lets a subclass turn off the guard for a given
 * target state, and executeCommand applies one command to many child components and reports their
 * failures together.
 */
package cn.com.drabevia.afa.core.lifecycle;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 生命周期接口的抽象实现，
 * <code>ILifecycle</code> 的实现类应该尽量继承该类以实现统一
 * 
 */
public abstract class AbstractLifecycle implements ILifecycle {
	/**
	 * 生命周期监听器列表[CopyOnWriteArrayList]
	 */
	private List<ILifecycleListener> listeners = new CopyOnWriteArrayList<ILifecycleListener>();

	/**
	 * 实现生命周期状态的管理
	 */
	private LifecycleState state = LifecycleState.NEW;

	/**
	 * 初始化组件生命周期，如果已经初始化则忽略。
	 * 
	 * @throws LifecycleException
	 *             生命周期异常
	 */
	@Override
	public final synchronized void init() throws LifecycleException {
		// With checks on, only NEW proceeds; any other state, FAILED included, returns silently
		// with no event. With checks off, every call runs initInternal again.
		if (!needCheckStateTransition(LifecycleState.INITIALIZED) || state == LifecycleState.NEW) {
			setStateInternal(LifecycleState.INITIALIZING);
			try {
				initInternal();
			} catch (Throwable t) {
				// Any Throwable, Errors included, first sets FAILED and fires that event. A
				// LifecycleException is rethrown unchanged, and anything else is wrapped with the
				// class name and message.
				setStateInternal(LifecycleState.FAILED);
				if (t instanceof LifecycleException)
					throw (LifecycleException) t;
				else
					throw new LifecycleException(formatString("Failed to initialize {0}, Error Msg: {1}", toString(),
							t.getMessage()), t);
			}
			setStateInternal(LifecycleState.INITIALIZED);
		}
	}

	/**
	 * 初始化生命周期管理的内部实现
	 * 
	 * @throws LifecycleException
	 *             生命周期异常
	 */
	protected abstract void initInternal() throws LifecycleException;

	/**
	 * 启动组件。
	 * 
	 * @throws LifecycleException
	 *             生命周期异常
	 */
	@Override
	public final synchronized void start() throws LifecycleException {
		// Starting from NEW runs init first, so listeners see INITIALIZING, INITIALIZED, STARTING,
		// STARTED; if init throws, startInternal never runs.
		if (state == LifecycleState.NEW)
			init();

		// Only INITIALIZED proceeds; STARTED, SUSPENDED or FAILED return silently.
		if (!needCheckStateTransition(LifecycleState.STARTED) || state == LifecycleState.INITIALIZED) {
			setStateInternal(LifecycleState.STARTING);
			try {
				startInternal();
			} catch (Throwable t) {
				setStateInternal(LifecycleState.FAILED);
				if (t instanceof LifecycleException)
					throw (LifecycleException) t;
				else
					throw new LifecycleException(formatString("Failed to start {0}, Error Msg: {1}", toString(),
							t.getMessage()), t);
			}
			setStateInternal(LifecycleState.STARTED);
		}
	}

	/**
	 * 启动生命周期管理的内部实现
	 * 
	 * @throws LifecycleException
	 *             生命周期异常
	 */
	protected abstract void startInternal() throws LifecycleException;

	/**
	 * 暂停组件。
	 * 
	 * @throws LifecycleException
	 *             生命周期异常
	 */
	@Override
	public final synchronized void suspend() throws LifecycleException {
		// A repeated suspend while SUSPENDING or SUSPENDED is a silent no-op; any other state
		// except STARTED throws below before the state changes, e.g. suspend from INITIALIZED.
		if (!needCheckStateTransition(LifecycleState.SUSPENDED)
				|| (state != LifecycleState.SUSPENDING && state != LifecycleState.SUSPENDED)) {
			if (needCheckStateTransition(LifecycleState.SUSPENDED) && state != LifecycleState.STARTED) {
				invalidTransition(LifecycleState.SUSPENDING);
			}
			setStateInternal(LifecycleState.SUSPENDING);
			try {
				suspendInternal();
			} catch (Throwable t) {
				setStateInternal(LifecycleState.FAILED);
				if (t instanceof LifecycleException)
					throw (LifecycleException) t;
				else
					throw new LifecycleException(formatString("Failed to suspend {0}, Error Msg: {1}", toString(),
							t.getMessage()), t);
			}
			setStateInternal(LifecycleState.SUSPENDED);
		}
	}

	/**
	 * 暂停生命周期管理的内部实现
	 * 
	 * @throws LifecycleException
	 *             生命周期异常
	 */
	protected abstract void suspendInternal() throws LifecycleException;

	/**
	 * 恢复组件。
	 * 
	 * @throws LifecycleException
	 *             生命周期异常
	 */
	@Override
	public final synchronized void resume() throws LifecycleException {
		if (!needCheckStateTransition(LifecycleState.RESUMED) || state == LifecycleState.SUSPENDED) {
			setStateInternal(LifecycleState.RESUMING);
			try {
				resumeInternal();
			} catch (Throwable t) {
				setStateInternal(LifecycleState.FAILED);
				if (t instanceof LifecycleException)
					throw (LifecycleException) t;
				else
					throw new LifecycleException(formatString("Failed to resume {0}, Error Msg: {1}", toString(),
							t.getMessage()), t);
			}
			// Listeners see RESUMING then RESUMED, but the stored state goes back to STARTED with
			// no STARTED event, so getState never returns RESUMED and suspend is accepted again.
			setStateInternal(LifecycleState.STARTED, false);
			fireLifecycleEvent(new LifecycleEvent(LifecycleState.RESUMED));
		} else {
			// Unlike init and start, a resume from any state but SUSPENDED throws instead of being
			// ignored.
			invalidTransition(LifecycleState.RESUMING);
		}
	}

	/**
	 * 恢复生命周期管理的内部实现
	 * 
	 * @throws LifecycleException
	 *             生命周期异常
	 */
	protected abstract void resumeInternal() throws LifecycleException;

	/**
	 * 销毁组件。
	 * 
	 * @throws LifecycleException
	 *             生命周期异常
	 */
	@Override
	public final synchronized void destroy() throws LifecycleException {

		// Accepted from every state, NEW and FAILED included, except DESTROYING and DESTROYED.
		if (!needCheckStateTransition(LifecycleState.DESTROYED)
				|| (state != LifecycleState.DESTROYING && state != LifecycleState.DESTROYED)) {
			setStateInternal(LifecycleState.DESTROYING);
			try {
				destroyInternal();
			} catch (Throwable t) {
				setStateInternal(LifecycleState.FAILED);
				if (t instanceof LifecycleException)
					throw (LifecycleException) t;
				else
					throw new LifecycleException(formatString("Failed to destroy {0}, Error Msg: {1}", toString(),
							t.getMessage()), t);
			}
			setStateInternal(LifecycleState.DESTROYED);
		}
	}

	/**
	 * 销毁生命周期管理的内部实现
	 * 
	 * @throws LifecycleException
	 *             生命周期异常
	 */
	protected abstract void destroyInternal() throws LifecycleException;

	/**
	 * An override returning false for a target state removes that step's guard so it always runs;
	 * for suspend it also drops the STARTED requirement.
	 */
	protected boolean needCheckStateTransition(LifecycleState nextState) {
		return true;
	}

	/**
	 * 添加生命周期监听器
	 */
	@Override
	public void addLifecycleListener(ILifecycleListener listener) {
		listeners.add(listener);
	}

	/**
	 * 删除生命周期监听器
	 */
	@Override
	public void removeLifecycleListener(ILifecycleListener listener) {
		listeners.remove(listener);
	}

	/**
	 * 通知所有生命周期监听器
	 */
	private void fireLifecycleEvent(LifecycleEvent event) {
		// Runs while the caller holds this object's monitor, so callbacks execute under that lock;
		// an exception from a listener is not caught here.
		Iterator<ILifecycleListener> iterator = listeners.iterator();
		while (iterator.hasNext()) {
			ILifecycleListener listener = iterator.next();
			listener.lifecycleEvent(event);
		}
	}

	/**
	 * 获取当前组件生命周期状态
	 * 
	 * @return LifecycleState 组件生命周期状态
	 */
	protected synchronized LifecycleState getState() {
		return state;
	}

	/**
	 * 设置生命周期状态
	 * 
	 * @throws LifecycleException
	 */
	private synchronized void setStateInternal(LifecycleState newState) throws LifecycleException {
		setStateInternal(newState, true);
	}

	/**
	 * 设置生命周期状态,并支持通知相应的生命周期监听器
	 * 
	 * @throws LifecycleException
	 */
	private synchronized void setStateInternal(LifecycleState newState, boolean fireEvent) throws LifecycleException {
		// Only resume passes false for fireEvent, to announce RESUMED instead of STARTED.
		this.state = newState;
		if (fireEvent) {
			fireLifecycleEvent(new LifecycleEvent(this.state));
		}
	}

	/**
	 * 非法状态转换处理
	 * 
	 * @throws LifecycleException
	 */
	private synchronized void invalidTransition(LifecycleState attemptedState) throws LifecycleException {
		String msg = formatString(
				"An invalid lifecycle transition was attempted ([{0}]) for component [{1}] in state [{2}]", attemptedState,
				toString(), this.state);
		throw new LifecycleException(msg);
	}

	/**
	 * 格式化信息
	 */
	private String formatString(String pattern, Object... arguments) {
		return MessageFormat.format(pattern, arguments);
	}

	/**
	 * 执行生命周期命令
	 * 
	 * @throws LifecycleException
	 */
	protected void executeCommand(ILifecycleCommand command, ILifecycle[] lifecycles) throws LifecycleException {
		// Exceptions from each non-null component are collected so one failure does not stop the
		// rest: with three components where the second throws, the first and third still run, then
		// one exception is thrown. Errors are not caught and end the loop.
		List<Exception> exceptions = new ArrayList<Exception>();
		for (ILifecycle lifecycle : lifecycles) {
			try {
				if (lifecycle != null) {
					command.execute(lifecycle);
				}
			} catch (Exception e) {
				exceptions.add(e);
			}
		}
		if (!exceptions.isEmpty()) {
			// wrap hands back a single LifecycleException unchanged, otherwise one exception
			// joining all messages.
			throw LifecycleException.wrap(exceptions);
		}
	}

	@Override
	public String toString() {
		// The simple class name is what every error message above shows for the component.
		return getClass().getSimpleName();
	}
}
