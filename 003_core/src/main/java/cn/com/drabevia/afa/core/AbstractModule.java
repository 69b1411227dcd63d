/*
 * Base class for the modules of a workgroup. It stores the workgroup and module ids, gets the
 * module's and the hub's virtual devices from DeviceFactory, and copies its own lifecycle into the
 * scoreboard. The constructor registers an inner listener. Each lifecycle transition fired by
 * DefaultLifecycle is then logged, and for the mapped states it is written to the scoreboard entry
 * of VD_MODULE. Subclasses supply the module type and can silence the per-state log through
 * isAutoWriteLog.
 */
package cn.com.drabevia.afa.core;

import cn.com.drabevia.afa.core.device.DeviceFactory;
import cn.com.drabevia.afa.core.device.VDHub;
import cn.com.drabevia.afa.core.device.VDModule;
import cn.com.drabevia.afa.core.lifecycle.DefaultLifecycle;
import cn.com.drabevia.afa.core.lifecycle.ILifecycleListener;
import cn.com.drabevia.afa.core.lifecycle.LifecycleEvent;
import cn.com.drabevia.afa.core.lifecycle.LifecycleState;
import cn.com.drabevia.afa.core.scoreboard.DeviceState;
import cn.com.drabevia.afa.core.scoreboard.IScoreboard;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractModule extends DefaultLifecycle implements IModule{
	private final Logger logger = LoggerFactory.getLogger(getClass());
	
	private final int GID;
	private final int MID;
	
	protected final VDModule VD_MODULE;
	protected final VDHub VD_HUB;

	private IScoreboard scoreboard;

	protected AbstractModule(int gid, int mid, IScoreboard scoreboard) {
		this.GID = gid;
		this.MID = mid;
		// getModuleType is called here, before any subclass constructor body has run, so an
		// override must not rely on subclass fields.
		this.VD_MODULE = DeviceFactory.getVDModule(gid, mid, getModuleType());
		this.VD_HUB = DeviceFactory.getVDHub(gid);

		this.scoreboard = scoreboard;
		this.addLifecycleListener(new LifecycleListener());
	}
	
	abstract protected ModuleType getModuleType();
	
	@Override
	public int getGid() {
		return GID;
	}

	@Override
	public int getMid() {
		return MID;
	}
		
	@Override
	public VDModule getVDModule() {
		return VD_MODULE;
	}

	@Override
	public VDHub getVDHub() {
		return VD_HUB;
	}
	
	private void updateDeviceState(DeviceState state) {
		scoreboard.updateDeviceState(VD_MODULE, state);
	}
	
	@Override
	public IScoreboard getScoreboard() {
		return scoreboard;
	}

	@Override
	public void workgroupStarted() {
		// need to do nothing.
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[gid=" + GID + ", mid=" + MID + "]";
	}

	private class LifecycleListener implements ILifecycleListener {

		@Override
		public void lifecycleEvent(LifecycleEvent event) {
			LifecycleState state = event.getState();
			
			// The hook is checked for each state, so a subclass can mute the log for some states
			// while the scoreboard update below still runs.
			if (logger.isInfoEnabled() && isAutoWriteLog(state)) {
				logger.info("{} {}", AbstractModule.this.toString(), state.toString().toLowerCase());
			}
			
			// Other states (NEW, INITIALIZING, INITIALIZED, FAILED) leave the scoreboard entry
			// unchanged.
			switch (state) {
			case STARTING:
				updateDeviceState(DeviceState.Starting);
				break;
			case SUSPENDING:
				updateDeviceState(DeviceState.Suspending);
				break;
			case SUSPENDED:
				updateDeviceState(DeviceState.Suspended);
				break;
			case RESUMING:
				updateDeviceState(DeviceState.Resuming);
				break;
			case RESUMED:
			// A resumed module is reported as Running, the same as a freshly started one.
			case STARTED:
				updateDeviceState(DeviceState.Running);
				break;
			case DESTROYING:
				updateDeviceState(DeviceState.Stopping);
				break;
			case DESTROYED:
				updateDeviceState(DeviceState.Stopped);
				break;
			default:
					//NOP
			}
		}
		
	}
	
	/**
	 * By default every state is logged at info level.
	 */
	protected boolean isAutoWriteLog(LifecycleState state) {
		return true;
	}
}
