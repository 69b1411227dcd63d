/*
 * Serializable base holding a device number: gid for groups, 0 for hubs, mid for modules and sid
 * for services.
 */
package cn.com.drabevia.afa.core.device;

import java.io.Serializable;

public abstract class VirtualDevice implements Serializable {
	private static final long serialVersionUID = 6944261977518212940L;

	private int id;
	
	protected VirtualDevice(int id) {
		this.id = id;
	}

	public int getID() {
		return this.id;
	}
}
