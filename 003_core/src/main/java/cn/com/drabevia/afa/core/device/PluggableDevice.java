/*
 * Adds the owning workgroup id to a device, leaving the inherited ID for the device's own number.
 */
package cn.com.drabevia.afa.core.device;

public abstract class PluggableDevice extends VirtualDevice {
	private static final long serialVersionUID = 1359601801347611312L;
	private int gid;
	
	protected PluggableDevice(int gid, int deviceID) {
		super(deviceID);
		this.gid = gid;
	}
	
	public int getGid() {
		return this.gid;
	}
}
