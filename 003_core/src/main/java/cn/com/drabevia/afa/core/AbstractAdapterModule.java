/*
 * Builds, holds and controls a module's services, keyed in a concurrent map by each service's
 * virtual device. At module setup, initServices creates and initializes one service per configured
 * entry, startServices starts them and destroyServices tears all of them down. At runtime, start,
 * stop, suspend and resume requests are serialized on one lock and checked against the device
 * state kept in the scoreboard. A listener attached to each created service removes its map entry
 * once it reports DESTROYED, so destroying a service also unregisters it.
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

/**
 * 代表一个适配器模块。
 */
public abstract class AbstractAdapterModule<T extends IService> extends AbstractModule
        implements IAdapterModule<T> {
    private final static Logger logger =
            LoggerFactory.getLogger(AbstractAdapterModule.class);

    /**
     * Volatile because configChanged swaps the whole config while startService and initServices
     * may read it from other threads.
     */
    protected volatile ModuleConfig config;

    //the services of this module, keyed by their virtual device
    private Map<VirtualDevice, T> serviceMap = new ConcurrentHashMap<>();
    //the lock for control service
    private Object CONTROL_LOCK = new Object();

    /**
     * The config's id becomes the module id passed to the superclass, so config must not be null.
     */
    protected AbstractAdapterModule(int gid, ModuleConfig config,
                                    IScoreboard scoreboard) {
        super(gid, config.getId(), scoreboard);
        this.config = config;
    }

    @Override
    public void configChanged(Object newConfig) throws ConfigException {
        // Rejected before any service is touched, so a wrong type leaves both the services and the
        // module config unchanged.
        if (!(newConfig instanceof ModuleConfig)) {
            throw new ConfigException("Illegal config type");
        }
        List<ServiceConfig> serviceConfigs = ((ModuleConfig) newConfig).getServiceConfigs();
        // Only services already in the map receive their new config; entries with no live service
        // are skipped and take effect when startService later reads this.config.
        for (ServiceConfig serviceConfig : serviceConfigs) {
            int sid = serviceConfig.getId();
            VDService vd = DeviceFactory.getVDService(VD_MODULE, sid);
            IService service = getService(vd);
            if (service != null) {
                service.configChanged(serviceConfig);
            }
        }
        // Assigned only after every live service accepted its part, so an exception from any
        // service leaves the module's stored config as it was.
        this.config = (ModuleConfig)newConfig;
    }

    /**
     * 获取Service。
     *
     * @param vdService the virtual service device.
     * @return the service.
     */
    public T getService(VirtualDevice vdService) {
        // Returns null when no service is registered for the device.
        return serviceMap.get(vdService);
    }

    protected void initServices() {
        List<ServiceConfig> serviceConfigs = config.getServiceConfigs();
        for (ServiceConfig serviceConfig : serviceConfigs) {
            // The limit is checked against the service id, not a running count; with a maximum of
            // 4, id 4 is built and id 5 is skipped with a warning.
            if (serviceConfig.getId() > License.getMaxServicesPerModule()) {
                logger.warn("The current number of services has exceed your licensed limit of {} services per module, the service[id={}] cannot be started", License.getMaxServicesPerModule(), serviceConfig.getId());
                continue;
            }
            final T service = createService(serviceConfig);
            // A null from the factory is skipped without logging.
            if (service == null) continue;
            try {
                service.init();
                // Registered only after init succeeds, so a service that failed init never appears
                // in the map.
                serviceMap.put(service.getVDService(), service);
            } catch (Throwable e) {
                logger.error(e.getMessage(), e);
                destroyServiceQuiet(service);
            }
        }
    }

    private T createService(ServiceConfig serviceConfig) {
        final T service = ServiceFactory.create(this, serviceConfig);
        if (service != null) {
            // This listener ties map membership to the service lifecycle: once DESTROYED is
            // reported, the entry for its device is dropped.
            service.addLifecycleListener(new ILifecycleListener() {
                @Override
                public void lifecycleEvent(LifecycleEvent event) {
                    if (event.getState() == LifecycleState.DESTROYED) {
                        serviceMap.remove(service.getVDService());
                    }
                }
            });
        }
        return service;
    }

    protected void startServices() {
        // The iterator of ConcurrentHashMap values supports remove, so failed services can be
        // dropped while the loop runs.
        Iterator<T> it = serviceMap.values().iterator();
        while (it.hasNext()) {
            T service = it.next();
            try {
                service.start();
            } catch (LifecycleException e) {
                logger.error(e.getMessage(), e);
                // Removed from the map before destroying, so the failed service is gone even if
                // destroy itself throws.
                it.remove();
                destroyServiceQuiet(service);
            }
        }
    }

    protected void destroyServices() {
        Iterator<T> it = serviceMap.values().iterator();
        while (it.hasNext()) {
            T service = it.next();
            destroyServiceQuiet(service);
            // The destroy listener may already have removed this entry; removing it again through
            // the iterator has no further effect.
            it.remove();
        }
    }

    /**
     * Logs and swallows every Throwable, so one failing service cannot abort the init, start or
     * destroy loops.
     */
    private void destroyServiceQuiet(IService service) {
        try {
            service.destroy();
        } catch (Throwable e) {
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * 启动指定的Service。
     *
     * @param vdService virtual device.
     * @throws LifecycleException throw while it's started
     */
    public void startService(VDService vdService) throws LifecycleException {
        synchronized (CONTROL_LOCK) {
            DeviceState state = getScoreboard().getDeviceState(vdService);
            // Unknown is accepted alongside Stopped, so a service the scoreboard has never
            // recorded can be started.
            if (state != DeviceState.Stopped && state != DeviceState.Unknown) {
                throw new LifecycleException("Cannot start "
                        + vdService + " , which state is not 'Stopped'");
            }

            if (vdService.getID() > License.getMaxServicesPerModule()) {
                throw new LifecycleException("The current number of services has exceed your licensed limit of " + License.getMaxServicesPerModule() + " services per module");
            }

            // Reads the current config, so a service added through configChanged can be started
            // here.
            ServiceConfig serviceConfig = config.getServiceConfig(
                    vdService.getID());
            
            if (serviceConfig == null) {
                throw new LifecycleException("Can't find the service's config: " + vdService);
            }
            
            T service = createService(serviceConfig);
            if (service == null) {
                throw new LifecycleException("Cannot create the service: " + vdService);
            }
            try {
                // The service is put in the map only after start succeeds; unlike initServices,
                // init is not called here.
                service.start();
                serviceMap.put(service.getVDService(), service);
            } catch (LifecycleException e) {
                // The half-built service is destroyed and the original exception is rethrown to
                // the caller.
                destroyServiceQuiet(service);
                throw e;
            }
        }
    }

    /**
     * 停止指定的Service。
     *
     * @param vdService virtual device.
     * @throws LifecycleException throw while it's stopped
     */
    public void stopService(VDService vdService)
            throws LifecycleException {
        synchronized (CONTROL_LOCK) {
            T service = getService(vdService);
            if (service == null) {
                throw new LifecycleException("No such service: " + vdService);
            }
            if (getScoreboard().getDeviceState(vdService)
                    != DeviceState.Running) {
                throw new LifecycleException("Cannot stop "
                        + vdService + " , which state is not 'Running'");
            }
            // After destroy, the lifecycle listener removes the map entry, which lets a later
            // startService create a fresh instance for the same device.
            service.destroy();
        }
    }

    /**
     * 挂起指定的Service。
     *
     * @param vdService virtual device.
     * @throws LifecycleException throw while it's suspended
     */
    public void suspendService(VDService vdService)
            throws LifecycleException {
        synchronized (CONTROL_LOCK) {
            T service = getService(vdService);
            if (service == null) {
                throw new LifecycleException("No such service: " + vdService);
            }
            if (getScoreboard().getDeviceState(vdService)
                    != DeviceState.Running) {
                throw new LifecycleException("Cannot suspend "
                        + vdService + " , which state is not 'Running'");
            }
            // The entry stays in the map while suspended, so resumeService can find it again.
            service.suspend();
        }

    }

    /**
     * 重启挂起状态的Service。
     *
     * @param vdService virtual device.
     * @throws LifecycleException throw while it's not in suspended state
     */
    public void resumeService(VDService vdService)
            throws LifecycleException {
        synchronized (CONTROL_LOCK) {
            T service = getService(vdService);
            if (service == null) {
                throw new LifecycleException("No such service: " + vdService);
            }
            if (getScoreboard().getDeviceState(vdService)
                    != DeviceState.Suspended) {
                throw new LifecycleException("Cannot resume "
                        + vdService + " , which state is not 'Suspended'");
            }
            // Allowed only from Suspended; a Running or Stopped service causes an exception
            // instead.
            service.resume();
        }
    }
}
