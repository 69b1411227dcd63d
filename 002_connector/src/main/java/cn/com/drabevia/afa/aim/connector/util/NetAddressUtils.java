/*
 * Finds a local IPv4 or IPv6 address by scanning network interfaces, resolves a fixed host name,
 * and checks dotted IPv4 text. Both interface lookups cache their answer, empty ones included, in
 * a map held by a soft reference and keyed as interface-type, for example eth0-ipv4. Later calls
 * skip the scan until the garbage collector frees the map, and putIpToCache then rebuilds it under
 * a lock.
 */
package cn.com.drabevia.afa.aim.connector.util;

import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

/**
 * net address utils
 *
 */
public class NetAddressUtils {

	private static final String IPV4 = "ipv4";
	private static final String IPV6 = "ipv6";

	private static final String DEFAULT_IP_TYPE = IPV4;
	private static final String DEFAULT_INTERFACE_NAME = "eth0";

	private static final Object IP_CACHE_REF_LOCK = new Object();
	private static volatile Reference<Map<String, String>> ipCacheRef = null;
	private static final Pattern IP_PATTERN = Pattern
			.compile("\\d{1,3}(\\.\\d{1,3}){3}$");

	/**
	 * AFA所在主机的主机名
	 *
	 */
	public static final String AFA_HOST_NAME = "AFA4J-HOST";

	/**
	 * Whole-string match of four dot-separated groups of one to three digits, such as 10.0.0.1.
	 */
	public static boolean isValidIp(String ip) {
		return IP_PATTERN.matcher(ip).matches();
	}

	/**
	 * 获取非回环的ipv4地址，优先选择非127.0、非192.168开头的地址
	 *
	 * @throws SocketException
	 * @throws UnknownHostException
	 */
	public static String getLocalAddress() throws SocketException,
			UnknownHostException {
		String interfaceName = "";
		String type = "";
		// Cached under the key built from two empty names, which getIpByNetInterface never builds
		// because it swaps in defaults.
		String ip = getIpFromCache(interfaceName, type);
		if (ip != null) {
			return ip;
		}
		Enumeration<NetworkInterface> nifs = NetworkInterface
				.getNetworkInterfaces();
		ArrayList<String> ips = new ArrayList<String>();
		while (nifs.hasMoreElements()) {
			NetworkInterface nif = nifs.nextElement();
			Enumeration<InetAddress> addresses = nif.getInetAddresses();
			while (addresses.hasMoreElements()) {
				InetAddress address = addresses.nextElement();
				if (!address.isLoopbackAddress()
						&& address instanceof Inet4Address) {
					ips.add(address.getHostAddress());
				}
			}
		}
		if (!ips.isEmpty()) {
			for (String candidate : ips) {
				if (!candidate.startsWith("127.0") && !candidate.startsWith("192.168")) {
					ip = candidate;
					break;
				}
			}
			if (ip == null) {
				ip = ips.get(0);
			}
		} else {
			// No interface has a non-loopback IPv4 address, so use the address the local host name
			// resolves to.
			ip = InetAddress.getLocalHost().getHostAddress();
		}
		putIpToCache(interfaceName, type, ip);
		return ip;
	}

	/**
	 * 根据netinterface获得ip地址
	 *
	 * @throws SocketException
	 */
	public static String getIpByNetInterface(String interfaceName, String ipType)
			throws SocketException {
		String ip = null;
		String eName = interfaceName;

		if (eName == null || eName.isEmpty()) {
			eName = DEFAULT_INTERFACE_NAME;
		}

		ipType = (ipType == null || ipType.isEmpty()) ? DEFAULT_IP_TYPE
				: ipType;

		ip = getIpFromCache(eName, ipType);
		if (ip != null) {
			return ip;
		}

		Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
		// Only the first interface with the exact name is examined; the inner break ends the scan
		// even when that interface has no address of the wanted type.
		search: while (interfaces.hasMoreElements()) {
			NetworkInterface intf = interfaces.nextElement();
			if (eName.equals(intf.getName())) {
				Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();
				while (enumIpAddr.hasMoreElements()) {
					// 返回枚举集合中的下一个IP地址信息
					InetAddress mInetAddress = enumIpAddr
							.nextElement();
					if (mInetAddress instanceof Inet4Address
							&& ipType.equals(IPV4)) {
						ip = mInetAddress.getHostAddress().toString();
						break search;
					} else if (mInetAddress instanceof Inet6Address
							&& ipType.equals(IPV6)) {
						ip = mInetAddress.getHostAddress().toString();
						break search;
					}
				}
				break;
			}
		}
		if (ip == null) {
			// An empty result is cached too, so a missing interface, or a type other than ipv4 or
			// ipv6, returns the empty string on later calls without rescanning.
			ip = "";
		}
		putIpToCache(eName, ipType, ip);
		return ip;
	}

	private static String getIpFromCache(String eName, String ipType) {
		// Copy of the volatile field, so the null check and the dereference see the same
		// reference.
		Reference<Map<String, String>> ipCacheRef = NetAddressUtils.ipCacheRef;
		if (ipCacheRef == null)
			return null;
		Map<String, String> ipCache = ipCacheRef.get();
		if (ipCache == null)
			return null;
		return ipCache.get(buildIpCacheKey(eName, ipType));
	}

	private static void putIpToCache(String eName, String ipType, String ip) {
		synchronized (IP_CACHE_REF_LOCK) {
			Map<String, String> ipCache;
			if (ipCacheRef == null || ipCacheRef.get() == null) {
				ipCache = new ConcurrentHashMap<String, String>();
				ipCacheRef = new SoftReference<Map<String, String>>(ipCache);
			} else {
				ipCache = ipCacheRef.get();
			}
			// The else branch calls get again, which can return null if the collector clears the
			// reference after the check.
			if (ipCache != null) {
				ipCache.put(buildIpCacheKey(eName, ipType), ip);
			}
		}
	}

	private static String buildIpCacheKey(String eName, String ipType) {
		return eName + "-" + ipType;
	}

	/**
	 * 通过主机名AFA4J-HOST获取IP地址，无法解析时返回null
	 *
	 */
	public static String getAFAIpByHost() {
		InetAddress addr;
		try {
			addr = InetAddress.getByName(AFA_HOST_NAME);
		} catch (UnknownHostException e) {
			return null;
		}
		return addr.getHostAddress();
	}
}
