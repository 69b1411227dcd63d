package cn.com.drabevia.afa.core;

import cn.com.drabevia.afa.core.config.IConfigListener;
import cn.com.drabevia.afa.core.device.VDService;
import cn.com.drabevia.afa.core.lifecycle.ILifecycle;

/**
 * Service
 */
public interface IService extends ILifecycle, IConfigListener {
	/**
	 * Returns the VirtualDevice object of Service
	 * @return
	 */
	public VDService getVDService();
	
	/**
	 * Returns the id of service
	 * @return
	 */
	public int getSid();
}
