package cn.com.drabevia.afa.core.config;

import java.io.Serializable;

/**
 * Serializable monitoring settings: an open flag that defaults to false, two integer limits
 * defaulting to 5000 and 1000, and an AimMonitorConfig that stays null until set.
 */
public class MonitorConfig implements Serializable{

	/**
	 * Kept fixed so serialized instances stay readable while the fields remain compatible.
	 */
	private static final long serialVersionUID = -2361534866500730351L;

	private boolean open;
	private int serviceRecord = 5000;
	private int removeCacheFull = 1000;

	private AimMonitorConfig aimMonitorConfig;

	public boolean isOpen() {
		return open;
	}

	public void setOpen(boolean open) {
		this.open = open;
	}

	public int getServiceRecord() {
		return serviceRecord;
	}

	public void setServiceRecord(int serviceRecord) {
		this.serviceRecord = serviceRecord;
	}

	public int getRemoveCacheFull() {
		return removeCacheFull;
	}

	public void setRemoveCacheFull(int removeCacheFull) {
		this.removeCacheFull = removeCacheFull;
	}


	public AimMonitorConfig getAimMonitorConfig() {
		return aimMonitorConfig;
	}

	public void setAimMonitorConfig(AimMonitorConfig aimMonitorConfig) {
		this.aimMonitorConfig = aimMonitorConfig;
	}

}
