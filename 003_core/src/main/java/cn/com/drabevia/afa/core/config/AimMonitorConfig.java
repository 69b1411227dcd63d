/*
 * Plain serializable bean filled through setters and addAddress. Each nested Address, also
 * serializable, keeps one server's ip and port, which stay null and 0 until assigned.
 */
package cn.com.drabevia.afa.core.config;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * AIM监控配置（platform/monitor/aimOptions）：开关、通知阈值（交易笔数）和AIM地址。
 */
public class AimMonitorConfig implements Serializable {

	private static final long serialVersionUID = 1L;

	private boolean aimOpen;
	private int threshold;
	/**
	 * Starts empty and has no setter; getAddresses returns this same list, so changes made through
	 * it show up here, and duplicates are kept.
	 */
	private List<Address> addresses = new ArrayList<Address>();

	public boolean isAimOpen() {
		return aimOpen;
	}

	public void setAimOpen(boolean aimOpen) {
		this.aimOpen = aimOpen;
	}

	public int getThreshold() {
		return threshold;
	}

	public void setThreshold(int threshold) {
		this.threshold = threshold;
	}

	public List<Address> getAddresses() {
		return addresses;
	}

	public void addAddress(Address address) {
		this.addresses.add(address);
	}

	/**
	 * AIM服务器地址（platform/monitor/aimOptions/addresses/address）
	 */
	public static class Address implements Serializable {

		private static final long serialVersionUID = 1L;

		private String ip;
		private int port;

		public Address() {
		}

		public String getIp() {
			return ip;
		}

		public void setIp(String ip) {
			this.ip = ip;
		}

		public int getPort() {
			return port;
		}

		public void setPort(int port) {
			this.port = port;
		}
	}
}
