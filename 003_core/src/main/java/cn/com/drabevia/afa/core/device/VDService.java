/*
 * Service device numbered by sid under a module; its identity string is the module's identity plus
 * the sid.
 */
package cn.com.drabevia.afa.core.device;

public class VDService extends VirtualDevice {
	private static final long serialVersionUID = -3703838124877337636L;
	private VDModule module;

	VDService(VDModule module, int sid) {
		super(sid);
		this.module = module;
	}

	public VDModule getVDModule() {
		return this.module;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + generateIdentity(getVDModule(), getID()) + "]";
	}
	
	public static String generateIdentity(VDModule module, int sid) {
		return VDModule.generateIdentity(module.getGid(), module.getID(), module.getModuleType()) + ",sid=" + sid;
	}
	
	/**
	 * The module field is already resolved to its cached instance when it is read, so this lookup
	 * uses the same key the factory stored.
	 */
	private Object readResolve(){
		return DeviceFactory.getVDService(getVDModule(), getID());
	}
}
