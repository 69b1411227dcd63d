/*
 * Base class for a service owned by a module. It keeps the owning module and the service's config,
 * and it takes its virtual device from DeviceFactory using the module's device and the config id.
 * The listener registered in the constructor logs each state, maps it to a DeviceState in the
 * module's scoreboard, and records the config's identifier on STARTED or RESUMED.
 */
package cn.com.drabevia.afa.core;

import cn.com.drabevia.afa.core.config.ServiceConfig;
import cn.com.drabevia.afa.core.device.DeviceFactory;
import cn.com.drabevia.afa.core.device.VDService;
import cn.com.drabevia.afa.core.lifecycle.DefaultLifecycle;
import cn.com.drabevia.afa.core.lifecycle.ILifecycleListener;
import cn.com.drabevia.afa.core.lifecycle.LifecycleEvent;
import cn.com.drabevia.afa.core.scoreboard.DeviceState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractService<T extends ServiceConfig> extends DefaultLifecycle implements IService {
	private final Logger logger = LoggerFactory.getLogger(getClass());
	
	protected final VDService VD_SERVICE;
	protected final IModule module;
	/**
	 * Volatile, so any reassignment is seen by the lifecycle listener, which reads the field when
	 * it saves the identifier.
	 */
	protected volatile T config;
	
	protected AbstractService(IModule module, T config) {
		this.module = module;
		this.config = config;
		this.VD_SERVICE = DeviceFactory.getVDService(module.getVDModule(), config.getId());
		addLifecycleListener(new LifecycleListener());
	}

	@Override
	public VDService getVDService() {
		return VD_SERVICE;
	}
	
	@Override
	public int getSid() {
		// The id is read back from the virtual device, which was built from config.getId() at
		// construction.
		return VD_SERVICE.getID();
	}
	
	public T getConfig() {
		return config;
	}

	/**
	 * The scoreboard is fetched from the module on each call, so the service always writes to
	 * whatever scoreboard its module returns.
	 */
	private void updateDeviceState(DeviceState state) {
		this.module.getScoreboard().updateDeviceState(VD_SERVICE, state);
	}
	
	@Override
	public String toString() {
		return getClass().getSimpleName() + "[sid=" + getSid() + "]";
	}
	
	private class LifecycleListener implements ILifecycleListener {
		
		@Override
		public void lifecycleEvent(LifecycleEvent event) {
			if (logger.isInfoEnabled()) {
				logger.info("{} {}", AbstractService.this.toString(), event.getState().toString().toLowerCase());
			}
			
			switch (event.getState()) {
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
			case STARTED:
				updateDeviceState(DeviceState.Running);
				// The identifier is saved once STARTED (or RESUMED) is reached, taken from the config
				// current at that moment.
				module.getScoreboard().saveServiceIdentifier(VD_SERVICE, config.getIdentifier());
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
}
