/*
 * Callback that AbstractLifecycle invokes with an event for each announced state change.
 */
package cn.com.drabevia.afa.core.lifecycle;

/**
 * 生命周期各阶段监听器接口
 * 
 */
public interface ILifecycleListener {
    void lifecycleEvent(LifecycleEvent event);
}
