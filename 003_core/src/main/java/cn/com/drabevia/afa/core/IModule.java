package cn.com.drabevia.afa.core;

import cn.com.drabevia.afa.core.config.IConfigListener;
import cn.com.drabevia.afa.core.device.VDHub;
import cn.com.drabevia.afa.core.device.VDModule;
import cn.com.drabevia.afa.core.lifecycle.ILifecycle;
import cn.com.drabevia.afa.core.scoreboard.IScoreboard;

/**
 * Module
 */
public interface IModule extends ILifecycle, IConfigListener, IWorkgroupStateListener {
	
	/**
	 * Returns the id of workgroup
	 * @return
	 */
	public int getGid();
	
	/**
	 * Returns the id of module
	 * @return
	 */
	public int getMid();
	
	/**
	 * Returns the VirtualDevice object of module
	 * @return
	 */
	public VDModule getVDModule();
	
	/**
	 * Returns the VirtualDevice object of Hub
	 * @return
	 */
	public VDHub getVDHub();
	
	/**
	 * Returns the scoreboard
	 * @return
	 */
	public IScoreboard getScoreboard();
}
