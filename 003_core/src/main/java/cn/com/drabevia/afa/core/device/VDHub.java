/*
 * Per-workgroup hub device whose device ID is fixed at HID 0, so the gid alone identifies it and
 * selects the cached instance.
 */
package cn.com.drabevia.afa.core.device;

public class VDHub extends PluggableDevice {
	private static final long serialVersionUID = -1526070044303288727L;
	private static final int HID = 0;
	
	VDHub(int gid) {
		super(gid, HID);
	}
	
	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + "gid=" + getGid() + "]";
	}
	
	private Object readResolve(){
		return DeviceFactory.getVDHub(getGid());
	}
}
