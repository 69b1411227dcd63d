/*
 * Hands out one shared device object per identity: groups and hubs are keyed by gid, modules by
 * gid, mid and type, and services by their module's identity plus sid. Each getter builds its key
 * and passes a Creatable to get, which looks in the matching concurrent map and stores a new
 * device only when none is there. Device constructors are package-private, and each device's
 * readResolve calls back into these getters, so deserialized copies collapse onto the cached
 * instance.
 */
package cn.com.drabevia.afa.core.device;

import cn.com.drabevia.afa.core.ModuleType;
import cn.com.drabevia.afa.core.PlatformConstants;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public final class DeviceFactory {
	/**
	 * Four separate caches, so a group and a hub with the same gid, both keyed "7" for example,
	 * never clash.
	 */
	private static ConcurrentMap<String, VirtualDevice> workgroups = new ConcurrentHashMap<String, VirtualDevice>();
	private static ConcurrentMap<String, VirtualDevice> modules = new ConcurrentHashMap<String, VirtualDevice>();
	private static ConcurrentMap<String, VirtualDevice> hubs = new ConcurrentHashMap<String, VirtualDevice>();
	private static ConcurrentMap<String, VirtualDevice> services = new ConcurrentHashMap<String, VirtualDevice>();
	
	private DeviceFactory(){
		
	}
	
	private interface Creatable<V> {
		V create();
	}
	
	public static VDService getVDService(final VDModule module, final int sid) {
		String key = VDService.generateIdentity(module, sid);
		return (VDService)get(services, key, new Creatable<VirtualDevice>() {
			public VirtualDevice create() {
				return new VDService(module, sid);
			};
		});
	}
	
	/**
	 * Resolves the cached module first so the service refers to it; for example (1, 2, CTRL, 3)
	 * gives the service key "gid=1,mid=2,mtype=CTRL,sid=3".
	 */
	public static VDService getVDService(int gid, int mid, ModuleType moduleType, int sid) {
		return getVDService(getVDModule(gid, mid, moduleType), sid);
	}
	
	public static VDModule getVDModule(final int gid, final int mid, final ModuleType moduleType) {
		String key = VDModule.generateIdentity(gid, mid, moduleType);
		return (VDModule)get(modules, key, new Creatable<VirtualDevice>() {
			public VirtualDevice create() {
				return new VDModule(gid, mid, moduleType);
			};
		});
	}
	
	public static VDHub getVDHub(final int gid) {
		String key = String.valueOf(gid);
		return (VDHub)get(hubs, key, new Creatable<VirtualDevice>() {
			public VirtualDevice create() {
				return new VDHub(gid);
			};
		});
	}
	
	public static VDGroup getVDGroup(final int gid) {
		String key = String.valueOf(gid);
		return (VDGroup)get(workgroups, key, new Creatable<VirtualDevice>() {
			public VirtualDevice create() {
				return new VDGroup(gid);
			};
		});
	}
	
	public static VDModule getVDCtrl() {
		return getVDModule(PlatformConstants.PLAT_WORKGROUP_ID, PlatformConstants.CTRL_MODULE_ID, ModuleType.CTRL);
	}
	
	public static VDModule getVDConsole() {
		return getVDModule(PlatformConstants.PLAT_WORKGROUP_ID, PlatformConstants.CONSOLE_MODULE_ID, ModuleType.CONSOLE);
	}
	
	/**
	 * Nothing removes entries here, so once requested a device stays cached for the life of the
	 * JVM.
	 */
	private static VirtualDevice get(ConcurrentMap<String, VirtualDevice> devices, String key, Creatable<VirtualDevice> creatable) {
		VirtualDevice device = devices.get(key);
		if (device == null){
			device = creatable.create();
			// another thread may have registered the device first; keep that instance
			VirtualDevice preDevice = devices.putIfAbsent(key, device);
			if (preDevice != null){
				device = preDevice;
			}
		}
		return device;
	}
}
