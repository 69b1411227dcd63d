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
	 * @param vdSevice
	 * @throws LifecycleException
	 */
	public void startService(VDService vdSevice) throws LifecycleException;
	
	/**
	 * Stop the Service
	 * @param vdSevice
	 * @throws LifecycleException
	 */
	public void stopService(VDService vdSevice) throws LifecycleException;
	
	/**
	 * Suspend the Service
	 * @param vdSevice
	 * @throws LifecycleException
	 */
	public void suspendService(VDService vdSevice) throws LifecycleException;
	
	/**
	 * Resume the Service
	 * @param vdSevice
	 * @throws LifecycleException
	 */
	public void resumeService(VDService vdSevice) throws LifecycleException;
}
