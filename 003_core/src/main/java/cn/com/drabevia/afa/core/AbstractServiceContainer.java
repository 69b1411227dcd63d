/*
 * Module that owns a set of services built from its ModuleConfig, kept in a concurrent map keyed
 * by each service's virtual device. Module init creates and initialises one service per configured
 * entry within the license limit, module start starts them, and module destroy tears them all
 * down. A service that fails is destroyed and is either never added to the map or dropped from it.
 * At run time, startService, stopService, suspendService and resumeService act on single services
 * under one lock and check the scoreboard state first. Each created service carries a listener
 * that removes it from the map once it is DESTROYED, which is what lets a stopped service be
 * started again.
 */
package cn.com.drabevia.afa.core;

import cn.com.drabevia.afa.core.config.ConfigException;
import cn.com.drabevia.afa.core.config.ModuleConfig;
import cn.com.drabevia.afa.core.config.ServiceConfig;
import cn.com.drabevia.afa.core.device.DeviceFactory;
import cn.com.drabevia.afa.core.device.VDService;
import cn.com.drabevia.afa.core.device.VirtualDevice;
import cn.com.drabevia.afa.core.license.License;
import cn.com.drabevia.afa.core.lifecycle.ILifecycleListener;
import cn.com.drabevia.afa.core.lifecycle.LifecycleEvent;
import cn.com.drabevia.afa.core.lifecycle.LifecycleException;
import cn.com.drabevia.afa.core.lifecycle.LifecycleState;
import cn.com.drabevia.afa.core.scoreboard.DeviceState;
import cn.com.drabevia.afa.core.scoreboard.IScoreboard;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractServiceContainer<T extends IService> extends AbstractModule implements IServiceContainer<T>  {
	private final static Logger logger = LoggerFactory.getLogger(AbstractServiceContainer.class);

	protected volatile ModuleConfig config;
	/**
	 * Entries are added only after a successful init or start, and they are removed when the
	 * service reaches DESTROYED.
	 */
	private Map<VirtualDevice, T> serviceMap = new ConcurrentHashMap<VirtualDevice, T>();
	/**
	 * Serialises the four single-service control methods, so their check-then-act on the
	 * scoreboard state cannot interleave.
	 */
	private Object CONTROL_LOCK = new Object();

	protected AbstractServiceContainer(int gid, ModuleConfig config, IScoreboard scoreboard) {
		super(gid, config.getId(), scoreboard);
		
		this.config = config;
	}
	
	@Override
	public void configChanged(Object config) throws ConfigException {
		if (!(config instanceof ModuleConfig)) {
			throw new ConfigException("Illegal config type");
		}

		// pass the new config on to the running services
		List<ServiceConfig> sconfs = ((ModuleConfig) config).getServiceConfigs();
		// Only services currently in the map are told. Others pick up their entry later, because
		// startService reads the stored module config.
		for (ServiceConfig sconf : sconfs) {
			int sid = sconf.getId();
			VDService vd = DeviceFactory.getVDService(VD_MODULE, sid);
			IService service = getService(vd);
			if (service != null) {
				service.configChanged(sconf);
			}
		}
		
		// This is stored after forwarding, so if a service throws while taking its new config, the
		// module keeps its previous config.
		this.config = (ModuleConfig) config;
	}

	@Override
	public T getService(VirtualDevice vdService) {
		return serviceMap.get(vdService);
	}
	
	@Override
	protected void initInternal() throws LifecycleException {
		for (ServiceConfig sconf : config.getServiceConfigs()) {
			// Service ids are compared directly with the license limit: with a limit of 64, id 64
			// is created and id 65 is skipped with a warning.
			if (sconf.getId() > License.getMaxServicesPerModule()) {
				logger.warn("The current number of services has exceed your licensed limit of {} services per module, "
						+ "the service[id={}] cannot be started"
						, License.getMaxServicesPerModule(), sconf.getId());
				continue;
			}

			T service = createService(sconf);
			if (service == null) {
				continue;
			}
			
			try {
				service.init();
				// The service is put into the map only after init succeeds; a failed service is
				// destroyed and never enters it.
				serviceMap.put(service.getVDService(), service);
			} catch (Throwable e) {
				logger.error(e.getMessage(), e);
				destroyServiceQuiet(service);
			}			
		}
	}

	private T createService(ServiceConfig sconf) {
		final T service = ServiceFactory.create(this, sconf);
		if (service != null) {
			service.addLifecycleListener(new ILifecycleListener() {
				
				@Override
				public void lifecycleEvent(LifecycleEvent event) {
					// Removal on DESTROYED covers every destroy path, including stopService, which
					// does not touch the map itself.
					if (event.getState() == LifecycleState.DESTROYED) {
						serviceMap.remove(service.getVDService());
					}
				}
			});
		}
		
		return service;
	}
	
	@Override
	protected void startInternal() throws LifecycleException {
		Iterator<T> it = serviceMap.values().iterator();
		while (it.hasNext()) {
			T service = it.next();
			try {
				service.start();
			} catch (LifecycleException e) {
				logger.error(e.getMessage(), e);
				// The failed service is dropped through the iterator before it is destroyed, and
				// the loop goes on to start the remaining services.
				it.remove();
				destroyServiceQuiet(service);
			}
		}
	}
	
	@Override
	protected void destroyInternal() throws LifecycleException {
		Iterator<T> it = serviceMap.values().iterator();
		while(it.hasNext()) {
			destroyServiceQuiet(it.next());
			it.remove();
		}
	}
	
	private void destroyServiceQuiet(IService service) {
		try {
			service.destroy();
		} catch (Throwable e) {
			logger.error(e.getMessage(), e);
		}
	}
	
	@Override
	public void startService(VDService vdService) throws LifecycleException {
		synchronized (CONTROL_LOCK) {
			DeviceState state = getScoreboard().getDeviceState(vdService);
			// Both Stopped and Unknown count as startable; any other state, such as Running or
			// Suspended, is rejected.
			if (state != DeviceState.Stopped && state != DeviceState.Unknown) {
				throw new LifecycleException("Cannot start " + vdService + " , which state is not 'Stopped'");
			}
			
			if (vdService.getID() > License.getMaxServicesPerModule()) {
				throw new LifecycleException("The current number of services has exceed " +
						"your licensed limit of " + License.getMaxServicesPerModule() + " services per module");
			}
			
			ServiceConfig sconf = config.getServiceConfig(vdService.getID());
			if (sconf == null) {
				throw new LifecycleException("Can't find the service's config: " + vdService);
			}
			
			// A fresh instance is built from the current config on every start; an earlier
			// instance is never reused.
			T service = createService(sconf);
			if (service == null) {
				throw new LifecycleException("Cannot create the service: " + vdService);
			}
			
			try {
				service.start();
				serviceMap.put(service.getVDService(), service);
			} catch (LifecycleException e) {
				destroyServiceQuiet(service);
				throw e;
			}
		}
	}

	@Override
	public void stopService(VDService vdService) throws LifecycleException {
		synchronized (CONTROL_LOCK) {
			T service = getService(vdService);
			if (service != null) {
				if (getScoreboard().getDeviceState(vdService) != DeviceState.Running) {
					throw new LifecycleException("Cannot stop " + vdService + " , which state is not 'Running'");
				}
				
				service.destroy();
			} else {
				throw new LifecycleException("No such service: " + vdService);
			}
		}
	}

	@Override
	public void suspendService(VDService vdService) throws LifecycleException {
		synchronized (CONTROL_LOCK) {
			T service = getService(vdService);
			if (service != null) {
				if (getScoreboard().getDeviceState(vdService) != DeviceState.Running) {
					throw new LifecycleException("Cannot suspend " + vdService + " , which state is not 'Running'");
				}
				
				service.suspend();
			} else {
				throw new LifecycleException("No such service: " + vdService);
			}
		}
	}

	@Override
	public void resumeService(VDService vdService) throws LifecycleException {
		synchronized (CONTROL_LOCK) {
			T service = getService(vdService);
			if (service != null) {
				if (getScoreboard().getDeviceState(vdService) != DeviceState.Suspended) {
					throw new LifecycleException("Cannot resume " + vdService + " , which state is not 'Suspended'");
				}
				
				service.resume();
			} else {
				throw new LifecycleException("No such service: " + vdService);
			}
		}
	}
}
