/*
 * Workgroup device whose ID is the gid; deserialization swaps in the factory's cached group for
 * that gid.
 */
package cn.com.drabevia.afa.core.device;

public class VDGroup extends VirtualDevice {
	private static final long serialVersionUID = -7234315368694483639L;

	VDGroup(int gid) {
		super(gid);
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + "gid=" + getID() + "]";
	}
	
	private Object readResolve(){
		return DeviceFactory.getVDGroup(getID());
	}
}
