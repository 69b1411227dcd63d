/*
 * Stand-in for the platform distributed cache (dcm) provider. It hands out in-memory caches of this
 * JVM, one per service group, service alias and cache name; a null name is the group's default
 * cache. A cache is made the first time it is asked for.
 */
package cn.com.drabevia.afa.dcm;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class CacheProvider {
	private static final CacheProvider INSTANCE = new CacheProvider();

	private final ConcurrentMap<String, ICache> caches = new ConcurrentHashMap<String, ICache>();

	private CacheProvider() {
	}

	public static CacheProvider getInstance() {
		return INSTANCE;
	}

	public ICache getCache(int gid, String cacheName) {
		return getCache(gid, null, cacheName);
	}

	public ICache getCache(int gid, String srvIdentifer, String cacheName) {
		String id = gid + "/" + srvIdentifer + "/" + cacheName;
		ICache cache = caches.get(id);
		if (cache == null) {
			ICache created = new MemoryCache();
			cache = caches.putIfAbsent(id, created);
			if (cache == null) {
				cache = created;
			}
		}
		return cache;
	}
}
