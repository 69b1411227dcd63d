package cn.com.drabevia.afa.core;

import cn.com.drabevia.afa.core.device.VDService;
import cn.com.drabevia.afa.core.device.VirtualDevice;
import cn.com.drabevia.afa.core.lifecycle.LifecycleException;

/**
 * 代表一个适配器模块。
 */
public interface IAdapterModule<T extends IService> extends IModule {
    /**
     * In AbstractAdapterModule this returns null when no service is registered for the device, for
     * example after it was destroyed or failed to start. Callers must check for null.
     */
    T getService(VirtualDevice vdService);

    /**
     * 启动指定的Service。
     *
     * @param vdService virtual device.
     * @throws LifecycleException if throw while it's started
     */
    void startService(VDService vdService) throws LifecycleException;

    /**
     * 停止指定的Service。
     *
     * @param vdService virtual device.
     * @throws LifecycleException throw while it's stopped
     */
    void stopService(VDService vdService)
            throws LifecycleException;

    /**
     * 挂起指定的Service。
     *
     * @param vdService virtual device.
     * @throws LifecycleException throw while it's suspended
     */
    void suspendService(VDService vdService)
            throws LifecycleException;

    /**
     * 重启挂起状态的Service。
     *
     * @param vdService virtual device.
     * @throws LifecycleException throw while it's not in suspended state
     */
    void resumeService(VDService vdService)
            throws LifecycleException;
}
