/*
 * Immutable event: the state is final and is set only by the constructor.
 */
package cn.com.drabevia.afa.core.lifecycle;

/**
 * 生命周期事件，携带组件进入的状态
 */
public class LifecycleEvent {

	private final LifecycleState state;

	public LifecycleEvent(LifecycleState state) {
		this.state = state;
	}

	public LifecycleState getState() {
		return state;
	}
}
