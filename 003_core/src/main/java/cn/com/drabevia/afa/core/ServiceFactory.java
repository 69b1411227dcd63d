/*
 * Builds a service by reflection from the class name in its ServiceConfig, calling a public
 * constructor that takes (IModule, ServiceConfig). Every failure is logged with the service id and
 * returns null. AbstractServiceContainer skips a null at init and reports it as a
 * LifecycleException in startService.
 */
package cn.com.drabevia.afa.core;

import cn.com.drabevia.afa.core.config.ServiceConfig;

import java.lang.reflect.Constructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service Factory
 */
public class ServiceFactory {
	private static final Logger logger = LoggerFactory.getLogger(ServiceFactory.class);
	
	@SuppressWarnings("unchecked")
	public static <T extends IService> T create(IModule module, ServiceConfig sconf) {
		String serviceClassName = sconf.getServiceClassName();
		if (serviceClassName == null || serviceClassName.isEmpty()){
			logger.error("Service[sid={}]: the name of service class can not be null or empty", sconf.getId());
			return null;
		}
		
		try {
			Class<?> serviceClazz = Class.forName(serviceClassName);
			// Only this exact public signature is found; a class without it ends in the Throwable
			// branch and yields null.
			Constructor<?> constructor = serviceClazz.getConstructor(IModule.class, ServiceConfig.class);
			return (T) constructor.newInstance(module, sconf);
		} catch (ClassNotFoundException e) {
			logger.error("Service[sid={}]: {}", sconf.getId(), e.getMessage(), e);
			return null;
		} catch (Throwable e) {
			logger.error("Service[sid={}]: the service is not in conformity with the specifications -- {}"
					, sconf.getId(), e.getMessage(), e);
			return null;
		}
	}
}
