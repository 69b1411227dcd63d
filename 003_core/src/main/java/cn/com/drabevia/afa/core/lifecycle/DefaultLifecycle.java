/*
 * Concrete lifecycle with empty hooks, so each step only passes through the base class's state
 * checks and listener events.
 */
package cn.com.drabevia.afa.core.lifecycle;

/**
 * 默认生命周期实现类
 * 
 */
public class DefaultLifecycle extends AbstractLifecycle {

	@Override
	protected void initInternal() throws LifecycleException {
	}

	@Override
	protected void startInternal() throws LifecycleException {
	}

	@Override
	protected void suspendInternal() throws LifecycleException {
	}

	@Override
	protected void resumeInternal() throws LifecycleException {
	}

	@Override
	protected void destroyInternal() throws LifecycleException {
	}
}
