/*
 * Module device identified by gid, mid (stored as the inherited ID) and module type.
 */
package cn.com.drabevia.afa.core.device;

import cn.com.drabevia.afa.core.ModuleType;

public class VDModule extends PluggableDevice {
	private static final long serialVersionUID = -2794119301057830637L;
	private ModuleType moduleType;
	
	
	VDModule(int gid, int mid, ModuleType moduleType) {
		super(gid ,mid);
		this.moduleType = moduleType;
	}

	public ModuleType getModuleType() {
		return moduleType;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + generateIdentity(getGid(), getID(), getModuleType()) + "]";
	}
	
	/**
	 * Also serves as the factory cache key: (1, 2, CTRL) gives "gid=1,mid=2,mtype=CTRL", and
	 * VDService appends the sid.
	 */
	public static String generateIdentity(int gid, int mid, ModuleType moduleType) {
		return "gid=" + gid + ",mid=" + mid + ",mtype=" + moduleType;
	}
	
	/**
	 * Replaces a deserialized copy with the cached module so one instance per identity stays in
	 * use.
	 */
	private Object readResolve(){
		return DeviceFactory.getVDModule(getGid(), getID(), getModuleType());
	}
}
