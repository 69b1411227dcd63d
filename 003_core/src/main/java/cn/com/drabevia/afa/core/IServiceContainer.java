package cn.com.drabevia.afa.core;

import cn.com.drabevia.afa.core.device.VDService;
import cn.com.drabevia.afa.core.device.VirtualDevice;
import cn.com.drabevia.afa.core.lifecycle.LifecycleException;

/**
 * A module hosting services, each addressed by its virtual device; the control methods report
 * refusal or failure through LifecycleException.
 */
public interface IServiceContainer<T extends IService> extends IModule {
	
	/**
	 * Returns the Service
	 * @param vdService
	 * @return
	 */
	public T getService(VirtualDevice vdService);
	
	/**
	 * Start the Service
	 * @param vdService
	 * @throws LifecycleException
	 */
	public void startService(VDService vdService) throws LifecycleException;
	
	/**
	 * Stop the Service
	 * @param vdService
	 * @throws LifecycleException
	 */
	public void stopService(VDService vdService) throws LifecycleException;
	
	/**
	 * Suspend the Service
	 * @param vdService
	 * @throws LifecycleException
	 */
	public void suspendService(VDService vdService) throws LifecycleException;
	
	/**
	 * Resume the Service
	 * @param vdService
	 * @throws LifecycleException
	 */
	public void resumeService(VDService vdService) throws LifecycleException;
}
