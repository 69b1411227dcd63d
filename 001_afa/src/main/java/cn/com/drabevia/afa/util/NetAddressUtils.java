/*
 * Finds local IP addresses: either a preferred non-loopback IPv4 address of the host, or the first
 * address of a given type on a named interface. Each answer is kept in a shared map held by a soft
 * reference. Lookups read the volatile reference without locking, while writes go through
 * putIpToCache under IP_CACHE_REF_LOCK, which makes a new map when the collector has cleared the
 * old one. A cleared map only means a fresh scan on the next call.
 */
package cn.com.drabevia.afa.util;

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
 * java获取本机的IP地址，结果缓存在软引用中
 */
public class NetAddressUtils {
	private static final String IPV4 = "ipv4";
	private static final String IPV6 = "ipv6";
	private static final String DEFAULT_IP_TYPE = IPV4;
	private static final String DEFAULT_INTERFACE_NAME = "eth0";
	
	private static final Object IP_CACHE_REF_LOCK = new Object();
	private static volatile Reference<Map<String,String>> ipCacheRef;
	
	/**
	 * Matches four dot-separated groups of one to three digits, and matches() in isValidIp
	 * requires the whole string to fit.
	 */
	private static final Pattern IP_PATTERN = Pattern.compile("\\d{1,3}(\\.\\d{1,3}){3}$");
	
	public static final String AFA_HOST_NAME = "AFA4J-HOST";
	public static boolean isValidIp(String address){
		return IP_PATTERN.matcher(address).matches();
	}
	
	public static String getLocalAddress() throws SocketException, UnknownHostException{
		// An empty name and type give the cache key "-". This stays apart from the keys of
		// getIpByNetInterface, which always fills both parts with defaults.
		String interfaceName  = "";
		String type = "";
		
		String localAddress = getIpFromCache(interfaceName,type);
		if(localAddress != null){
			return localAddress;
		}

		Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
		ArrayList<String> ips = new ArrayList<String>();
        while(interfaces.hasMoreElements()) {
        	NetworkInterface networkInterface = interfaces.nextElement();
            Enumeration<InetAddress> addresses =networkInterface.getInetAddresses(); 
            while (addresses.hasMoreElements()) {
            	InetAddress address = addresses.nextElement();
                if(!address.isLoopbackAddress() && (address instanceof Inet4Address)){
                	ips.add(address.getHostAddress());
                }
            }
        }
        if(!ips.isEmpty()){
        	// 优先取非127.0、非192.168开头的地址
        	for (String ip : ips) {
				if (!(ip.startsWith("127.0")) && !ip.startsWith("192.168")) {
					localAddress = ip;
					break;
				}
			}
        	if(localAddress == null){
        		localAddress = ips.get(0);
        	}
        }else{
        	// 没有非回环的IPv4地址时，取本机主机地址
        	localAddress = InetAddress.getLocalHost().getHostAddress();
        }
        
        putIpToCache(interfaceName,type,localAddress);
        return localAddress;
	}
	
	public static String getIpByNetInterface(String interfaceName,String ipType) throws SocketException{

		if (null == interfaceName || interfaceName.isEmpty()) {
			interfaceName = DEFAULT_INTERFACE_NAME;
		}
		if (null == ipType || ipType.isEmpty()) {
			ipType = DEFAULT_IP_TYPE;
		}

		String ip = getIpFromCache(interfaceName,ipType);
		if(ip != null){
			return ip;
		}
		
		Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
		while (interfaces.hasMoreElements()) {
			NetworkInterface intf = interfaces.nextElement();
			if (interfaceName.equals(intf.getName())) {
				Enumeration<InetAddress> addresses = intf.getInetAddresses();
				while (addresses.hasMoreElements()) {
					InetAddress address = addresses.nextElement();
					if (address instanceof Inet4Address && ipType.equals(IPV4)) {
						ip = address.getHostAddress().toString();
						// Only the first matching address is taken, and the outer break stops the
						// search after the first interface with that name.
						break;
					} else if (address instanceof Inet6Address && ipType.equals(IPV6)) {
						ip = address.getHostAddress().toString();
						break;
					}
				}
				break;
			}
		}
		// A missing interface or address is stored as "", so later calls return "" from the cache
		// without scanning again until the map is cleared.
		if (ip == null) {
			ip = "";
		}

		putIpToCache(interfaceName,ipType,ip);
		return ip;
	}
	
	private static String getIpFromCache(String interfaceName,String ipType){
		Reference<Map<String, String>> ipCacheRef = NetAddressUtils.ipCacheRef;
		if(ipCacheRef == null){
			return null;
		}
		Map<String, String> ipCache = ipCacheRef.get();
		if(ipCache == null){
			return null;
		}
		return ipCache.get(buildIpCacheKey(interfaceName, ipType));
	}
	
	private static void putIpToCache(String interfaceName,String ipType,String ip){
		synchronized (IP_CACHE_REF_LOCK) {
			Map<String, String> ipCache;
			// The reference is read again while holding the lock, so writers run one at a time and
			// reuse a live map rather than each building a new one.
			if(ipCacheRef != null && ipCacheRef.get()!=null){
				ipCache = ipCacheRef.get();
			}else{
				ipCache = new ConcurrentHashMap<String, String>();
				ipCacheRef = new SoftReference<Map<String,String>>(ipCache);
			}
			if(ipCache != null){
				ipCache.put(buildIpCacheKey(interfaceName, ipType), ip);
			}
		}
		
	}
	
	private static String buildIpCacheKey(String interfaceName,String ipType){
		return interfaceName + "-" + ipType;
	}
	
	public static String getAFAIpByHost(){
		try{
			// Resolves the fixed host name AFA4J-HOST through the system resolver and returns null
			// when it cannot be resolved.
			return InetAddress.getByName(AFA_HOST_NAME).getHostAddress();
		}catch(UnknownHostException e){
			return null;
		}
	}
}
