package cn.com.drabevia.afa.jcomponent;

import cn.com.drabevia.afa.dcm.CacheException;
import cn.com.drabevia.afa.dcm.CacheProvider;
import cn.com.drabevia.afa.dcm.ElementWrapper;
import cn.com.drabevia.afa.dcm.ICache;
import cn.com.drabevia.afa.svc.holder.EnvContextHolder;

import com.alibaba.fastjson.JSON;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 缓存操作类，按默认缓存、指定缓存名称或指定服务别名与缓存名称访问当前服务组的缓存。
 */
public class CacheOperationImpl {
	
	/**
	 * The logger is used only for class-load misses in handleSubstitute and for the errors that
	 * removeAll and remove swallow.
	 */
	private static final Logger logger = LoggerFactory.getLogger(CacheOperationImpl.class);
	/**
	 * 向缓存中添加缓存元素并且同步到集群
	 * 
	 * @param key
	 * @param value
	 * @throws CacheOperationException
	 */
	public static void putAndReplicate(String key, Object value) throws CacheOperationException {
		// put(String, Object, boolean) calls getSubstitute again on the already converted value.
		// The second pass sees an ElementWrapper, not an edm object, so the value is stored with a
		// single layer of wrapping.
		put(key, getSubstitute(value), true);
	}

	/**
	 * 向缓存中添加缓存元素并且同步到集群
	 * 
	 * @param key
	 * @param value
	 * @throws CacheOperationException
	 */
	public static void putAndReplicate(String cacheName, String key, Object value) throws CacheOperationException {
		// The same double pass as the single-key overload above; the second getSubstitute leaves
		// the wrapper as it is.
		put(cacheName, key, getSubstitute(value), true);
	}

	/**
	 * 向缓存中添加缓存元素并且同步到集群
	 * 
	 * @param key
	 * @param value
	 * @throws CacheOperationException
	 */
	public static void putAndReplicate(String srvIdentifer, String cacheName, String key, Object value) throws CacheOperationException {
		// The same double pass as the single-key overload above; the second getSubstitute leaves
		// the wrapper as it is.
		put(srvIdentifer, cacheName, key, getSubstitute(value), true);
	}

	/**
	 * 批量向缓存中添加元素并且同步到集群
	 * 
	 * @param batchData
	 * @throws CacheOperationException
	 */
	public static void putAndReplicate(Map<String, Object> batchData) throws CacheOperationException {
		// checkBatchValue rewrites batchData in place, and put(Map, boolean) runs it a second
		// time. The second pass skips the ElementWrapper values, so each edm value is converted
		// once. After the call, the caller's map holds wrappers instead of the original objects.
		checkBatchValue(batchData);
		put(batchData, true);
	}

	/**
	 * 批量向缓存中添加元素并且同步到集群
	 * 
	 * @param batchData
	 * @throws CacheOperationException
	 */
	public static void putAndReplicate(String cacheName, Map<String, Object> batchData) throws CacheOperationException {
		// As above, batchData is converted here and again inside put. The caller's map is left
		// holding ElementWrapper values.
		checkBatchValue(batchData);
		put(cacheName, batchData, true);
	}

	/**
	 * 批量向缓存中添加元素并且同步到集群
	 * 
	 * @param batchData
	 * @throws CacheOperationException
	 */
	public static void putAndReplicate(String srvIdentifer, String cacheName, Map<String, Object> batchData) throws CacheOperationException {
		// As above, batchData is converted here and again inside put. The caller's map is left
		// holding ElementWrapper values.
		checkBatchValue(batchData);
		put(srvIdentifer, cacheName, batchData, true);
	}

	/**
	 * 向缓存中添加缓存元素(可同步到集群)
	 * 
	 * @param key
	 * @param value
	 * @param replication
	 *            是否在添加此缓存元素时，将其同步到集群
	 * @throws CacheOperationException
	 */
	public static void put(String key, Object value, boolean replication) throws CacheOperationException {
		ICache cache = getCache();
		try {
			// The value is stored in edm-wrapped form. Only get, hGet and multiGet unwrap it
			// again; getAsString returns whatever string form the cache holds.
			cache.put(key, getSubstitute(value), replication);
		} catch (CacheException e) {
			// Every CacheException from a write is rethrown as the checked CacheOperationException
			// with the original as its cause. Read methods such as get, exists and getKeys declare
			// no checked exception and wrap nothing.
			throw new CacheOperationException(e);
		}
	}

	/**
	 * 向缓存中添加缓存元素(可同步到集群)
	 * 
	 * @param key
	 * @param value
	 * @param replication
	 *            是否在添加此缓存元素时，将其同步到集群
	 * @throws CacheOperationException
	 */
	public static void put(String cacheName, String key, Object value, boolean replication) throws CacheOperationException {
		ICache cache = getCache(cacheName);
		try {
			cache.put(key, getSubstitute(value), replication);
		} catch (CacheException e) {
			throw new CacheOperationException(e);
		}
	}

	/**
	 * 向缓存中添加缓存元素(可同步到集群)
	 * 
	 * @param key
	 * @param value
	 * @param replication
	 *            是否在添加此缓存元素时，将其同步到集群
	 * @throws CacheOperationException
	 */
	public static void put(String srvIdentifer, String cacheName, String key, Object value, boolean replication) throws CacheOperationException {
		ICache cache = getCache(srvIdentifer, cacheName);
		try {
			cache.put(key, getSubstitute(value), replication);
		} catch (CacheException e) {
			throw new CacheOperationException(e);
		}
	}

	/**
	 * 向默认缓存中添加缓存元素
	 * 
	 * @param key
	 * @param value
	 * @throws CacheOperationException
	 */
	public static void putAsString(String key, String value) throws CacheOperationException {
		ICache cache = getCache();
		try {
			// putAsString skips getSubstitute, so the string is stored as given and no edm
			// wrapping takes place.
			cache.putAsString(key, value);
		} catch (CacheException e) {
			throw new CacheOperationException(e);
		}
	}

	/**
	 * 向缓存中添加缓存元素
	 * 
	 * @param key
	 * @param value
	 * @throws CacheOperationException
	 */
	public static void putAsString(String cacheName, String key, String value) throws CacheOperationException {
		ICache cache = getCache(cacheName);
		try {
			cache.putAsString(key, value);
		} catch (CacheException e) {
			throw new CacheOperationException(e);
		}
	}

	/**
	 * 向缓存中添加缓存元素
	 * 
	 * @param key
	 * @param value
	 * @throws CacheOperationException
	 */
	public static void putAsString(String srvIdentifer, String cacheName, String key, String value) throws CacheOperationException {
		ICache cache = getCache(srvIdentifer, cacheName);
		try {
			cache.putAsString(key, value);
		} catch (CacheException e) {
			throw new CacheOperationException(e);
		}
	}

	/**
	 * 为缓存设定超时时间，单位为（秒）
	 * 
	 * @param key
	 * @param seconds
	 * @throws CacheOperationException
	 */
	public static void expire(String key, int seconds) throws CacheOperationException {
		ICache cache = getCache();
		try {
			// The timeout is an int count of seconds. For example, 30 seconds is expire(key, 30),
			// while the same period through pexpire is 30000L milliseconds.
			cache.expire(key, seconds);
		} catch (CacheException e) {
			throw new CacheOperationException(e);
		}
	}

	/**
	 * 为缓存设定超时时间，单位为（秒）
	 * 
	 * @param key
	 * @param seconds
	 * @throws CacheOperationException
	 */
	public static void expire(String cacheName, String key, int seconds) throws CacheOperationException {
		ICache cache = getCache(cacheName);
		try {
			cache.expire(key, seconds);
		} catch (CacheException e) {
			throw new CacheOperationException(e);
		}
	}

	/**
	 * 为缓存设定超时时间，单位为（秒）
	 * 
	 * @param key
	 * @param seconds
	 * @throws CacheOperationException
	 */
	public static void expire(String srvIdentifer, String cacheName, String key, int seconds) throws CacheOperationException {
		ICache cache = getCache(srvIdentifer, cacheName);
		try {
			cache.expire(key, seconds);
		} catch (CacheException e) {
			throw new CacheOperationException(e);
		}
	}

	/**
	 * 为缓存设定超时时间，单位为（毫秒）
	 * 
	 * @param key
	 * @param milliseconds
	 * @throws CacheOperationException
	 */
	public static void pexpire(String key, long milliseconds) throws CacheOperationException {
		ICache cache = getCache();
		try {
			// The long value is passed to ICache.pexpire unchanged and is read as milliseconds, as
			// the method doc states.
			cache.pexpire(key, milliseconds);
		} catch (CacheException e) {
			throw new CacheOperationException(e);
		}
	}

	/**
	 * 为缓存设定超时时间，单位为（毫秒）
	 * 
	 * @param key
	 * @param milliseconds
	 * @throws CacheOperationException
	 */
	public static void pexpire(String cacheName, String key, long milliseconds) throws CacheOperationException {
		ICache cache = getCache(cacheName);
		try {
			cache.pexpire(key, milliseconds);
		} catch (CacheException e) {
			throw new CacheOperationException(e);
		}
	}

	/**
	 * 为缓存设定超时时间，单位为（毫秒）
	 * 
	 * @param key
	 * @param milliseconds
	 * @throws CacheOperationException
	 */
	public static void pexpire(String srvIdentifer, String cacheName, String key, long milliseconds) throws CacheOperationException {
		ICache cache = getCache(srvIdentifer, cacheName);
		try {
			cache.pexpire(key, milliseconds);
		} catch (CacheException e) {
			throw new CacheOperationException(e);
		}
	}

	/**
	 * 向默认缓存中添加缓存元素（具有超时时间）
	 * 
	 * @param key
	 * @param value
	 * @param nxxx
	 *            "NX"-如果key已存在，则不操作 "XX"-如果key不存在，则不操作
	 * @param expx
	 *            "EX"-key的生存时间单位为秒 "PX"-key的生存时间单位为毫秒
	 * @param time
	 * @throws CacheOperationException
	 */
	public static void put(String key, Object value, String nxxx, String expx, long time) throws CacheOperationException {
		ICache cache = getCache();
		try {
			// nxxx and expx are passed on unchecked. With "PX" a time of 1500 means 1.5 seconds;
			// with "EX" the same 1500 means 1500 seconds.
			cache.put(key, getSubstitute(value), nxxx, expx, time);
		} catch (CacheException e) {
			throw new CacheOperationException(e);
		}
	}

	/**
	 * 向缓存中添加缓存元素（具有超时时间）
	 * 
	 * @param key
	 * @param value
	 * @param nxxx
	 * @param expx
	 * @param time
	 * @throws CacheOperationException
	 */
	public static void put(String cacheName, String key, Object value, String nxxx, String expx, long time) throws CacheOperationException {
		ICache cache = getCache(cacheName);
		try {
			cache.put(key, getSubstitute(value), nxxx, expx, time);
		} catch (CacheException e) {
			throw new CacheOperationException(e);
		}
	}

	/**
	 * 向缓存中添加缓存元素（具有超时时间）
	 * 
	 * @param key
	 * @param value
	 * @param nxxx
	 * @param expx
	 * @param time
	 * @throws CacheOperationException
	 */
	public static void put(String srvIdentifer, String cacheName, String key, Object value, String nxxx, String expx, long time)
			throws CacheOperationException {
		ICache cache = getCache(srvIdentifer, cacheName);
		try {
			cache.put(key, getSubstitute(value), nxxx, expx, time);
		} catch (CacheException e) {
			throw new CacheOperationException(e);
		}
	}

	/**
	 * 向缓存中添加缓存元素（具有超时时间）
	 * 
	 * @param key
	 * @param value
	 * @param nxxx
	 *            "NX"-如果key已存在，则不操作 "XX"-如果key不存在，则不操作
	 * @param expx
	 *            "EX"-key的生存时间单位为秒 "PX"-key的生存时间单位为毫秒
	 * @param time
	 * @throws CacheOperationException
	 */
	public static void putAsString(String key, String value, String nxxx, String expx, long time) throws CacheOperationException {
		ICache cache = getCache();
		try {
			cache.putAsString(key, value, nxxx, expx, time);
		} catch (CacheException e) {
			throw new CacheOperationException(e);
		}
	}

	/**
	 * 向缓存中添加缓存元素（具有超时时间）
	 * 
	 * @param key
	 * @param value
	 * @param nxxx
	 * @param expx
	 * @param time
	 * @throws CacheOperationException
	 */
	public static void putAsString(String cacheName, String key, String value, String nxxx, String expx, long time)
			throws CacheOperationException {
		ICache cache = getCache(cacheName);
		try {
			cache.putAsString(key, value, nxxx, expx, time);
		} catch (CacheException e) {
			throw new CacheOperationException(e);
		}
	}

	/**
	 * 向缓存中添加缓存元素（具有超时时间）
	 * 
	 * @param key
	 * @param value
	 * @param nxxx
	 * @param expx
	 * @param time
	 * @throws CacheOperationException
	 */
	public static void putAsString(String srvIdentifer, String cacheName, String key, String value, String nxxx, String expx, long time)
			throws CacheOperationException {
		ICache cache = getCache(srvIdentifer, cacheName);
		try {
			cache.putAsString(key, value, nxxx, expx, time);
		} catch (CacheException e) {
			throw new CacheOperationException(e);
		}
	}

	/**
	 * 取默认缓存中所有缓存元素的key
	 */
	public static List<String> getKeys() {
		// No filtering is done here; the key list is whatever the resolved cache returns.
		ICache cache = getCache();
		return cache.getKeys();
	}

	/**
	 * 取指定缓存中所有缓存元素的key
	 */
	public static List<String> getKeys(String cacheName) {
		ICache cache = getCache(cacheName);
		return cache.getKeys();
	}

	/**
	 * 取指定缓存中所有缓存元素的key
	 */
	public static List<String> getKeys(String srvIdentifer, String cacheName) {
		ICache cache = getCache(srvIdentifer, cacheName);
		return cache.getKeys();
	}

	/***
	 * 获取相应的包装正式类
	 * 
	 * @param value
	 * @return
	 */
	private static Object getSubstitute(Object value) {
		return isEdmAndGet(value);
	}

	/**
	 * 类名以"edm."开头的对象转为JSON并包装为ElementWrapper，其他对象原样返回
	 * 
	 * @param object
	 * @return
	 */
	private static Object isEdmAndGet(Object object) {
		// Null returns before getClass is reached. A null value is therefore passed to ICache.put
		// as null, not wrapped.
		if (object == null) {
			return null;
		}
		String className = object.getClass().getName();
		// 校验类的全路径名是否以edm.开头
		if (className.startsWith("edm.")) {
			// What is stored is the fastjson text of the object plus its class name. Only what
			// fastjson writes out for the object can be rebuilt by JSON.parseObject when the value
			// is read back.
			String jsonString = JSON.toJSONString(object);
			return new ElementWrapper(className, jsonString);
		}
		return object;
	}

	/**
	 * 批量向默认缓存中添加缓存元素
	 * 
	 * @param batchData
	 * @param replication
	 */
	public static void put(Map<String, Object> batchData, boolean replication) throws CacheOperationException {
		ICache cache = getCache();
		try {
			// checkBatchValue throws no CacheException. Anything it raises, such as an
			// UnsupportedOperationException from an unmodifiable map, leaves this method without
			// being turned into CacheOperationException.
			checkBatchValue(batchData);
			cache.put(batchData, replication);
		} catch (CacheException e) {
			throw new CacheOperationException(e);
		}
	}

	/**
	 * 检查批量缓存的数据是否是edm类型的数据，如果是则进行转换
	 * 
	 * @param batchData
	 */
	private static void checkBatchValue(Map<String, Object> batchData) {
		// A null or empty map is left untouched, and the callers still hand it to cache.put.
		if (batchData == null) {
			return;
		}
		if (batchData.isEmpty()) {
			return;
		}
		Set<Entry<String, Object>> entrySet = batchData.entrySet();
		Iterator<Entry<String, Object>> iterator = entrySet.iterator();
		while (iterator.hasNext()) {
			Entry<String, Object> entry = iterator.next();
			Object object = isEdmAndGet(entry.getValue());
			// setValue replaces the value inside the caller's own map, so batchData must be
			// modifiable. An unmodifiable map throws UnsupportedOperationException here. Keys and
			// entry count never change, because only values are replaced.
			entry.setValue(object);
		}
	}

	/**
	 * 批量向缓存中添加缓存元素
	 * 
	 * @param batchData
	 * @param replication
	 */
	public static void put(String cacheName, Map<String, Object> batchData, boolean replication) throws CacheOperationException {
		ICache cache = getCache(cacheName);
		try {
			checkBatchValue(batchData);
			cache.put(batchData, replication);
		} catch (CacheException e) {
			throw new CacheOperationException(e);
		}
	}

	/**
	 * 批量向缓存中添加缓存元素
	 * 
	 * @param batchData
	 * @param replication
	 */
	public static void put(String srvIdentifer, String cacheName, Map<String, Object> batchData, boolean replication) throws CacheOperationException {
		ICache cache = getCache(srvIdentifer, cacheName);
		try {
			checkBatchValue(batchData);
			cache.put(batchData, replication);
		} catch (CacheException e) {
			throw new CacheOperationException(e);
		}
	}

	// 还原Map中被包装的edm数据，类加载失败的元素保持原样
	private static Map<String, Object> handleSubstitute(Map<String, Object> map) {
		if (map == null) {
			return null;
		}
		Set<Entry<String, Object>> entrySet = map.entrySet();
		// Values are replaced inside the map returned by the cache, and that same map is returned.
		// When some classes cannot be loaded, a multiGet caller can receive rebuilt objects and
		// raw ElementWrapper entries side by side.
		for (Entry<String, Object> entry : entrySet) {
			Object value = entry.getValue();
			// 判断是不是edm类型
			if (!(value instanceof ElementWrapper)) {
				continue;
			}
			ElementWrapper substitute = (ElementWrapper) value;
			String className = substitute.getClassName();
			String content = substitute.getContent();
			Class<?> clazz = null;
			try {
				// The class is looked up through the loader of CacheOperationImpl. An edm class
				// that this loader cannot see is not found, and its entry stays an ElementWrapper
				// in the returned map.
				clazz = CacheOperationImpl.class.getClassLoader().loadClass(className);
			} catch (ClassNotFoundException e) {
				// The missing class is logged only at debug level, so at a higher log level the
				// fallback leaves no trace.
				logger.debug(e.getMessage());
				continue;
			}
			entry.setValue(JSON.parseObject(content, clazz));
		}
		return map;
	}

	// 还原被包装的edm数据，类加载失败时返回null
	private static Object handleSubstitute(Object value) {

		// 判断是不是edm类型
		if (!(value instanceof ElementWrapper)) {
			// Null and any value that is not an ElementWrapper come back exactly as the cache
			// returned them.
			return value;
		}
		ElementWrapper substitute = (ElementWrapper) value;
		String className = substitute.getClassName();
		String content = substitute.getContent();
		Class<?> clazz = null;
		try {
			// This uses the same loader as the map variant, so the same visibility rule applies to
			// single values.
			clazz = CacheOperationImpl.class.getClassLoader().loadClass(className);
		} catch (ClassNotFoundException e) {
			logger.debug(e.getMessage());
			// Here a load failure yields null, the same result as a missing or expired key.
			// Callers of get and hGet cannot tell these cases apart.
			return null;
		}
		// The JSON text is mapped back onto the loaded class. The result is a new object, not the
		// instance that was originally stored.
		return JSON.parseObject(content, clazz);
	}

	/**
	 * 根据key在默认缓存中取缓存中的元素
	 * 
	 * @param key
	 * @return 当在缓存中找到此key时，返回相应的元素的值；<br/>
	 *         当在缓存中找不到此key时，或缓存中的已经过期时，返回空
	 */
	public static Object get(String key) {
		ICache cache = getCache();
		Object value = cache.get(key);
		return handleSubstitute(value);
	}

	/**
	 * 根据key在缓存中取缓存中的元素
	 * 
	 * @param cacheName
	 *            缓存名称
	 * @param key
	 * 
	 * @return 当在缓存中找到此key时，返回相应的元素的值；<br/>
	 *         当在缓存中找不到此key时，或缓存中的已经过期时，返回空
	 */
	public static Object get(String cacheName, String key) {
		ICache cache = getCache(cacheName);
		Object value = cache.get(key);
		return handleSubstitute(value);
	}

	/**
	 * 根据key在缓存中取缓存中的元素
	 * 
	 * @param srvIdentifer
	 *            服务别名
	 * @param cacheName
	 *            缓存名称
	 * @param key
	 * 
	 * @return 当在缓存中找到此key时，返回相应的元素的值；<br/>
	 *         当在缓存中找不到此key时，或缓存中的已经过期时，返回空
	 */
	public static Object get(String srvIdentifer, String cacheName, String key) {
		ICache cache = getCache(srvIdentifer, cacheName);
		Object value = cache.get(key);
		return handleSubstitute(value);
	}
	
	/**
	 * 根据key在默认缓存中取缓存中的元素
	 * 
	 * @param key
	 * @return 当在缓存中找到此key时，返回相应的元素的值；<br/>
	 *         当在缓存中找不到此key时，或缓存中的已经过期时，返回空
	 */
	public static String getAsString(String key) {
		ICache cache = getCache();
		// No unwrapping happens on this path, unlike get.
		return cache.getAsString(key);
	}

	/**
	 * 根据key在缓存中取缓存中的元素
	 * 
	 * @param cacheName
	 *            缓存名称
	 * @param key
	 * 
	 * @return 当在缓存中找到此key时，返回相应的元素的值；<br/>
	 *         当在缓存中找不到此key时，或缓存中的已经过期时，返回空
	 */
	public static String getAsString(String cacheName, String key) {
		ICache cache = getCache(cacheName);
		return cache.getAsString(key);
	}

	/**
	 * 根据key在缓存中取缓存中的元素
	 * 
	 * @param srvIdentifer
	 *            服务别名
	 * @param cacheName
	 *            缓存名称
	 * @param key
	 * 
	 * @return 当在缓存中找到此key时，返回相应的元素的值；<br/>
	 *         当在缓存中找不到此key时，或缓存中的已经过期时，返回空
	 */
	public static String getAsString(String srvIdentifer, String cacheName, String key) {
		ICache cache = getCache(srvIdentifer, cacheName);
		return cache.getAsString(key);
	}

	/**
	 * 根据key在默认缓存中批量取缓存元素
	 * 
	 * @param keys
	 * @return 当在缓存中找到此key时，返回相应的元素的值；<br/>
	 *         当在缓存中找不到此key时，或缓存中的已经过期时，返回空
	 */
	public static Map<String, Object> multiGet(List<String> keys) {
		ICache cache = getCache();
		Map<String, Object> value = cache.get(keys);
		// The map from the cache is unwrapped in place. A null map from the cache is returned as
		// null.
		return handleSubstitute(value);
	}

	/**
	 * 根据key在缓存中批量取缓存元素
	 * 
	 * @param cacheName
	 *            缓存名称
	 * @param keys
	 * 
	 * @return 当在缓存中找到此key时，返回相应的元素的值；<br/>
	 *         当在缓存中找不到此key时，或缓存中的已经过期时，返回空
	 */
	public static Map<String, Object> multiGet(String cacheName, List<String> keys) {
		ICache cache = getCache(cacheName);
		Map<String, Object> value = cache.get(keys);
		return handleSubstitute(value);
	}

	/**
	 * 根据key在缓存中批量取缓存元素
	 * 
	 * @param srvIdentifer
	 *            服务别名
	 * @param cacheName
	 *            缓存名称
	 * @param keys
	 *            缓存元素的名称
	 * @return 当在缓存中找到已经key时，返回相应的元素的值；<br/>
	 *         当在缓存中找不到有效的key时，或找到的缓存已经过期时，返回空
	 */
	public static Map<String, Object> multiGet(String srvIdentifer, String cacheName, List<String> keys) {
		ICache cache = getCache(srvIdentifer, cacheName);
		Map<String, Object> value = cache.get(keys);
		return handleSubstitute(value);
	}

	/**
	 * 根据key判断在默认缓存中是否存在有效的缓存
	 * 
	 * @param key
	 * @return
	 */
	public static boolean exists(String key) {
		ICache cache = getCache();
		return cache.exists(key);
	}

	/**
	 * 根据key判断在缓存中是否存在有效的缓存
	 * 
	 * @param cacheName
	 * @param key
	 * @return
	 */
	public static boolean exists(String cacheName, String key) {
		ICache cache = getCache(cacheName);
		return cache.exists(key);
	}

	/**
	 * 根据key判断在缓存中是否存在有效的缓存
	 * 
	 * @param srvIdentifer
	 *            服务别名
	 * @param cacheName
	 * @param key
	 * @return
	 */
	public static boolean exists(String srvIdentifer, String cacheName, String key) {
		ICache cache = getCache(srvIdentifer, cacheName);
		return cache.exists(key);
	}

	/**
	 * 是否已经过期
	 * 
	 * @param key
	 * @return
	 */
	public static boolean isExpired(String key) {
		ICache cache = getCache();
		return cache.isExpired(key);
	}

	/**
	 * 检查在缓存中的某个缓存元素是否已经过期
	 * 
	 * @param key
	 * @return
	 */
	public static boolean isExpired(String cacheName, String key) {
		ICache cache = getCache(cacheName);
		return cache.isExpired(key);
	}

	/**
	 * 检查在缓存中的某个缓存元素是否已经过期
	 * 
	 * @param key
	 * @return
	 */
	public static boolean isExpired(String srvIdentifer, String cacheName, String key) {
		ICache cache = getCache(srvIdentifer, cacheName);
		return cache.isExpired(key);
	}

	/**
	 * 清空默认缓存
	 * 
	 * @return 清空成功返回true，否则返回false
	 */
	public static boolean removeAll() {
		ICache cache = getCache();
		// removeAll never throws. A CacheException is logged at warn level with only its message,
		// so the stack trace is lost, and is reported as false.
		boolean ret = true;
		try {
			cache.removeAll();
		} catch (CacheException e) {
			logger.warn(e.getMessage());
			ret = false;
		}
		return ret;
	}

	/**
	 * 清空指定缓存
	 * 
	 * @param cacheName
	 *            需要清空的缓存名称
	 * @return 清空成功返回true，否则返回false
	 */
	public static boolean removeAll(String cacheName) {
		ICache cache = getCache(cacheName);
		boolean ret = true;
		try {
			cache.removeAll();
		} catch (CacheException e) {
			logger.warn(e.getMessage());
			ret = false;
		}
		return ret;
	}

	/**
	 * 清空指定服务别名，指定缓存的数据
	 * 
	 * @param srvIdentifer
	 *            服务别名
	 * @param cacheName
	 *            需要清空的缓存名称
	 * @return 清空成功返回true，否则返回false
	 */
	public static boolean removeAll(String srvIdentifer, String cacheName) {
		ICache cache = getCache(srvIdentifer, cacheName);
		boolean ret = true;
		try {
			cache.removeAll();
		} catch (CacheException e) {
			logger.warn(e.getMessage());
			ret = false;
		}
		return ret;
	}

	/**
	 * 根据key删除默认缓存中相应的缓存元素
	 * 
	 * @param key
	 * @return
	 */
	public static boolean remove(String key) {
		ICache cache = getCache();
		try {
			// remove never throws. It returns false both when ICache.remove returns false and when
			// it throws CacheException; in the second case the exception is logged with its stack
			// trace.
			return cache.remove(key);
		} catch (CacheException e) {
			logger.warn("Error occurs :", e);
		}

		return false;
	}

	/**
	 * 根据key删除在缓存中相应的缓存元素
	 * 
	 * @param cacheName
	 *            需要删除缓存元素的名称
	 * @param key
	 *            需要删除的缓存元素的key
	 * @return
	 */
	public static boolean remove(String cacheName, String key) {
		ICache cache = getCache(cacheName);
		try {
			return cache.remove(key);
		} catch (CacheException e) {
			logger.warn("Error occurs :", e);
		}

		return false;
	}

	/**
	 * 根据key删除在缓存中相应的缓存元素
	 * 
	 * @param srvIdentifer
	 *            服务别名
	 * @param cacheName
	 *            需要删除缓存元素的名称
	 * @param key
	 *            需要删除的缓存元素的key
	 * @return
	 */
	public static boolean remove(String srvIdentifer, String cacheName, String key) {
		ICache cache = getCache(srvIdentifer, cacheName);
		try {
			return cache.remove(key);
		} catch (CacheException e) {
			logger.warn("Error occurs :", e);
		}

		return false;
	}

	/**
	 * 向缓存中，缓存Map
	 * 
	 * @param hid
	 * @param key
	 * @param value
	 * @throws CacheOperationException
	 */
	public static void hSet(String hid, String key, Object value) throws CacheOperationException {
		ICache cache = getCache();
		try {
			// hSet wraps edm values in the same way as put. hGet restores them, while hGetAsString
			// and hgetAllAsString hand back what the cache returns without unwrapping.
			cache.hSet(hid, key, getSubstitute(value));
		} catch (CacheException e) {
			throw new CacheOperationException(e);
		}
	}

	/**
	 * 向缓存中，缓存Map
	 * 
	 * @param cacheName
	 *            缓存名称
	 * @param hid
	 *            map值的id,表示某个map
	 * @param key
	 * @param value
	 * @throws CacheOperationException
	 */
	public static void hSet(String cacheName, String hid, String key, Object value) throws CacheOperationException {
		ICache cache = getCache(cacheName);
		try {
			cache.hSet(hid, key, getSubstitute(value));
		} catch (CacheException e) {
			throw new CacheOperationException(e);
		}
	}

	/**
	 * 向缓存中，缓存Map
	 * 
	 * @param srvIdentifer
	 *            服务别名
	 * @param cacheName
	 *            缓存名称
	 * @param hid
	 *            map值的id,表示某个map
	 * @param key
	 * @param value
	 * @throws CacheOperationException
	 */
	public static void hSet(String srvIdentifer, String cacheName, String hid, String key, Object value) throws CacheOperationException {
		ICache cache = getCache(srvIdentifer, cacheName);
		try {
			cache.hSet(hid, key, getSubstitute(value));
		} catch (CacheException e) {
			throw new CacheOperationException(e);
		}
	}

	/**
	 * 向缓存中，缓存Map
	 * 
	 * @param hid
	 * @param key
	 * @param value
	 * @throws CacheOperationException
	 */
	public static void hSetAsString(String hid, String key, String value) throws CacheOperationException {
		ICache cache = getCache();
		try {
			cache.hSetAsString(hid, key, value);
		} catch (CacheException e) {
			throw new CacheOperationException(e);
		}
	}

	/**
	 * 向缓存中，缓存Map
	 * 
	 * @param cacheName
	 *            缓存名称
	 * @param hid
	 *            map值的id,表示某个map
	 * @param key
	 * @param value
	 * @throws CacheOperationException
	 */
	public static void hSetAsString(String cacheName, String hid, String key, String value) throws CacheOperationException {
		ICache cache = getCache(cacheName);
		try {
			cache.hSetAsString(hid, key, value);
		} catch (CacheException e) {
			throw new CacheOperationException(e);
		}
	}

	/**
	 * 向缓存中，缓存Map
	 * 
	 * @param srvIdentifer
	 *            服务别名
	 * @param cacheName
	 *            缓存名称
	 * @param hid
	 *            map值的id,表示某个map
	 * @param key
	 * @param value
	 * @throws CacheOperationException
	 */
	public static void hSetAsString(String srvIdentifer, String cacheName, String hid, String key, String value) throws CacheOperationException {
		ICache cache = getCache(srvIdentifer, cacheName);
		try {
			cache.hSetAsString(hid, key, value);
		} catch (CacheException e) {
			throw new CacheOperationException(e);
		}
	}

	/**
	 * 从缓存中，获取Map中的某个元素的值
	 * 
	 * @param hid
	 *            map值的id,表示某个map
	 * @param key
	 * @return
	 */
	public static Object hGet(String hid, String key) {
		ICache cache = getCache();
		Object value = cache.hGet(hid, key);
		// Field values written by hSet are unwrapped here. A class that cannot be loaded yields
		// null.
		return handleSubstitute(value);
	}

	/**
	 * 从缓存中，获取Map中的某个元素的值
	 * 
	 * @param cacheName
	 *            缓存名称
	 * @param hid
	 *            map值的id,表示某个map
	 * @param key
	 * @return
	 */
	public static Object hGet(String cacheName, String hid, String key) {
		ICache cache = getCache(cacheName);
		Object value = cache.hGet(hid, key);
		return handleSubstitute(value);
	}

	/**
	 * 从缓存中，获取Map中的某个元素的值
	 * 
	 * @param srvIdentifer
	 *            服务别名
	 * @param cacheName
	 *            缓存名称
	 * @param hid
	 *            map值的id,表示某个map
	 * @param key
	 * @return
	 */
	public static Object hGet(String srvIdentifer, String cacheName, String hid, String key) {
		ICache cache = getCache(srvIdentifer, cacheName);
		Object value = cache.hGet(hid, key);
		return handleSubstitute(value);
	}

	/**
	 * 从缓存中，获取Map中的某个元素的值
	 * 
	 * @param hid
	 *            map值的id,表示某个map
	 * @param key
	 * @return
	 */
	public static String hGetAsString(String hid, String key) {
		ICache cache = getCache();
		return cache.hGetAsString(hid, key);
	}

	/**
	 * 从缓存中，获取Map中的某个元素的值
	 * 
	 * @param cacheName
	 *            缓存名称
	 * @param hid
	 *            map值的id,表示某个map
	 * @param key
	 * @return
	 */
	public static String hGetAsString(String cacheName, String hid, String key) {
		ICache cache = getCache(cacheName);
		return cache.hGetAsString(hid, key);
	}

	/**
	 * 从缓存中，获取Map中的某个元素的值
	 * 
	 * @param srvIdentifer
	 *            服务别名
	 * @param cacheName
	 *            缓存名称
	 * @param hid
	 *            map值的id,表示某个map
	 * @param key
	 * @return
	 */
	public static String hGetAsString(String srvIdentifer, String cacheName, String hid, String key) {
		ICache cache = getCache(srvIdentifer, cacheName);
		return cache.hGetAsString(hid, key);
	}

	/**
	 * 从缓存中，获取Map的长度
	 * 
	 * @param hid
	 *            map值的id,表示某个map
	 */
	public static long hLen(String hid) {
		ICache cache = getCache();
		return cache.hLen(hid);
	}

	/**
	 * 从缓存中，获取Map的长度
	 * 
	 * @param cacheName
	 *            缓存名称
	 * @param hid
	 *            map值的id,表示某个map
	 */
	public static long hLen(String cacheName, String hid) {
		ICache cache = getCache(cacheName);
		return cache.hLen(hid);
	}

	/**
	 * 从缓存中，获取Map的长度
	 * 
	 * @param srvIdentifer
	 *            服务别名
	 * @param cacheName
	 *            缓存名称
	 * @param hid
	 *            map值的id,表示某个map
	 */
	public static long hLen(String srvIdentifer, String cacheName, String hid) {
		ICache cache = getCache(srvIdentifer, cacheName);
		return cache.hLen(hid);
	}

	/**
	 * 给某个Map中的某个key增加一个指定值（应对计数器）
	 * 
	 * @param hid
	 * @param key
	 * @param increment
	 * @throws CacheOperationException
	 */
	public static long hIncrBy(String hid, String key, long increment) throws CacheOperationException {
		ICache cache = getCache();
		try {
			// The result comes straight from ICache.hIncrBy. Only a CacheException is turned into
			// CacheOperationException.
			return cache.hIncrBy(hid, key, increment);
		} catch (CacheException e) {
			throw new CacheOperationException(e);
		}
	}

	/**
	 * 给某个Map中的某个key增加一个指定值（应对计数器）
	 * 
	 * @param cacheName
	 *            缓存名称
	 * @param hid
	 * @param key
	 * @param increment
	 * @throws CacheOperationException
	 */
	public static long hIncrBy(String cacheName, String hid, String key, long increment) throws CacheOperationException {
		ICache cache = getCache(cacheName);
		try {
			return cache.hIncrBy(hid, key, increment);
		} catch (CacheException e) {
			throw new CacheOperationException(e);
		}
	}

	/**
	 * 给某个Map中的某个key增加一个指定值（应对计数器）
	 * 
	 * @param srvIdentifer
	 *            服务别名
	 * @param cacheName
	 *            缓存名称
	 * @param hid
	 * @param key
	 * @param increment
	 * @throws CacheOperationException
	 */
	public static long hIncrBy(String srvIdentifer, String cacheName, String hid, String key, long increment) throws CacheOperationException {
		ICache cache = getCache(srvIdentifer, cacheName);
		try {
			return cache.hIncrBy(hid, key, increment);
		} catch (CacheException e) {
			throw new CacheOperationException(e);
		}
	}

	/**
	 * 给某个Map中的某个key增加一个指定值（应对计数器）
	 * 
	 * @param hid
	 * @param key
	 * @param increment
	 * @throws CacheOperationException
	 */
	public static double hIncrByFloat(String hid, String key, double increment) throws CacheOperationException {
		ICache cache = getCache();
		try {
			return cache.hIncrByFloat(hid, key, increment);
		} catch (CacheException e) {
			throw new CacheOperationException(e);
		}
	}

	/**
	 * 给某个Map中的某个key增加一个指定值（应对计数器）
	 * 
	 * @param cacheName
	 *            缓存名称
	 * @param hid
	 * @param key
	 * @param increment
	 * @throws CacheOperationException
	 */
	public static double hIncrByFloat(String cacheName, String hid, String key, double increment) throws CacheOperationException {
		ICache cache = getCache(cacheName);
		try {
			return cache.hIncrByFloat(hid, key, increment);
		} catch (CacheException e) {
			throw new CacheOperationException(e);
		}
	}

	/**
	 * 给某个Map中的某个key增加一个指定值（应对计数器）
	 * 
	 * @param srvIdentifer
	 *            服务别名
	 * @param cacheName
	 *            缓存名称
	 * @param hid
	 * @param key
	 * @param increment
	 * @throws CacheOperationException
	 */
	public static double hIncrByFloat(String srvIdentifer, String cacheName, String hid, String key, double increment) throws CacheOperationException {
		ICache cache = getCache(srvIdentifer, cacheName);
		try {
			return cache.hIncrByFloat(hid, key, increment);
		} catch (CacheException e) {
			throw new CacheOperationException(e);
		}
	}

	/**
	 * 删除Map中的某些字段(Field)
	 * 
	 * @param hid
	 * @param fields
	 * @throws CacheOperationException
	 */
	public static boolean hDel(String hid, String[] fields) throws CacheOperationException {
		ICache cache = getCache();
		try {
			// The boolean comes straight from ICache.hDel for the whole fields array.
			return cache.hDel(hid, fields);
		} catch (CacheException e) {
			throw new CacheOperationException(e);
		}
	}

	/**
	 * 删除Map中的某些字段(Field)
	 * 
	 * @param cacheName
	 *            缓存名称
	 * @param hid
	 * @param fields
	 * @throws CacheOperationException
	 */
	public static boolean hDel(String cacheName, String hid, String[] fields) throws CacheOperationException {
		ICache cache = getCache(cacheName);
		try {
			return cache.hDel(hid, fields);
		} catch (CacheException e) {
			throw new CacheOperationException(e);
		}
	}

	/**
	 * 删除Map中的某些字段(Field)
	 * 
	 * @param srvIdentifer
	 *            服务别名
	 * @param cacheName
	 *            缓存名称
	 * @param hid
	 * @param fields
	 * @throws CacheOperationException
	 */
	public static boolean hDel(String srvIdentifer, String cacheName, String hid, String[] fields) throws CacheOperationException {
		ICache cache = getCache(srvIdentifer, cacheName);
		try {
			return cache.hDel(hid, fields);
		} catch (CacheException e) {
			throw new CacheOperationException(e);
		}
	}

	/**
	 * Redis对整形数字值的操作
	 * 
	 * @param key
	 * @param increment
	 * @return
	 * @throws CacheOperationException
	 */
	public static long incrBy(String key, long increment) throws CacheOperationException {
		ICache cache = getCache();
		try {
			return cache.incrBy(key, increment);
		} catch (CacheException e) {
			throw new CacheOperationException(e);
		}
	}

	/**
	 * Redis对整形数字值的操作
	 * 
	 * @param cacheName
	 *            缓存名称
	 * @param key
	 * @param increment
	 * @return
	 * @throws CacheOperationException
	 */
	public static long incrBy(String cacheName, String key, long increment) throws CacheOperationException {
		ICache cache = getCache(cacheName);
		try {
			return cache.incrBy(key, increment);
		} catch (CacheException e) {
			throw new CacheOperationException(e);
		}
	}

	/**
	 * Redis对整形数字值的操作
	 * 
	 * @param srvIdentifer
	 *            服务别名
	 * @param cacheName
	 *            缓存名称
	 * @param key
	 * @param increment
	 * @return
	 * @throws CacheOperationException
	 */
	public static long incrBy(String srvIdentifer, String cacheName, String key, long increment) throws CacheOperationException {
		ICache cache = getCache(srvIdentifer, cacheName);
		try {
			return cache.incrBy(key, increment);
		} catch (CacheException e) {
			throw new CacheOperationException(e);
		}
	}

	/**
	 * Redis对浮点数字值的操作
	 * 
	 * @param key
	 * @param increment
	 * @return
	 * @throws CacheOperationException
	 */
	public static double incrByFloat(String key, double increment) throws CacheOperationException {
		ICache cache = getCache();
		try {
			return cache.incrByFloat(key, increment);
		} catch (CacheException e) {
			throw new CacheOperationException(e);
		}
	}

	/**
	 * @param cacheName
	 *            缓存名称
	 * @param key
	 * @param increment
	 * @return
	 * @throws CacheOperationException
	 */
	public static double incrByFloat(String cacheName, String key, double increment) throws CacheOperationException {
		ICache cache = getCache(cacheName);
		try {
			return cache.incrByFloat(key, increment);
		} catch (CacheException e) {
			throw new CacheOperationException(e);
		}
	}

	/**
	 * Redis对浮点数字值的操作
	 * 
	 * @param srvIdentifer
	 *            服务别名
	 * @param cacheName
	 *            缓存名称
	 * @param key
	 * @param increment
	 * @return
	 * @throws CacheOperationException
	 */
	public static double incrByFloat(String srvIdentifer, String cacheName, String key, double increment) throws CacheOperationException {
		ICache cache = getCache(srvIdentifer, cacheName);
		try {
			return cache.incrByFloat(key, increment);
		} catch (CacheException e) {
			throw new CacheOperationException(e);
		}
	}
	
	/**
	 * 获取某一个map类型的所有的keys以及values
	 * @param key
	 */
	public static Map<String, String> hgetAllAsString(String key) {
		ICache cache = getCache();
		return cache.hgetAllAsString(key);
	}

	/**
	 * 获取某一个map类型的所有的keys以及values
	 * @param cacheName
	 * 			缓存名称
	 * @param key
	 */
	public static Map<String, String> hgetAllAsString(String cacheName, String key) {
		ICache cache = getCache(cacheName);
		return cache.hgetAllAsString(key);
	}

	/**
	 * 获取某一个map类型的所有的keys以及values
	 * @param srvIdentifer
	 * 			服务别名
	 * @param cacheName
	 * 			缓存名称
	 * @param key
	 */
	public static Map<String, String> hgetAllAsString(String srvIdentifer, String cacheName, String key) {
		ICache cache = getCache(srvIdentifer, cacheName);
		return cache.hgetAllAsString(key);
	}

	/**
	 * 获取某一个map类型的keys的value
	 * @param key
	 */
	public static List<String> hmgetAsString(String key,String[] fields) {
		ICache cache = getCache();
		return cache.hmgetAsString(key,fields);
	}

	/**
	 * 获取某一个map类型的keys的value
	 * @param cacheName
	 * 			缓存名称
	 * @param key
	 */
	public static List<String> hmgetAsString(String cacheName, String key,String[] fields) {
		ICache cache = getCache(cacheName);
		return cache.hmgetAsString(key,fields);
	}

	/**
	 * 获取某一个map类型的keys的value
	 * @param srvIdentifer
	 * 			服务别名
	 * @param cacheName
	 * 			缓存名称
	 * @param key
	 */
	public static List<String> hmgetAsString(String srvIdentifer, String cacheName, String key,String[] fields) {
		ICache cache = getCache(srvIdentifer, cacheName);
		return cache.hmgetAsString(key,fields);
	}

	/**
	 * 为有序集 key 添加一个成员
	 *
	 * @param key     key
	 * @param score  分数
	 * @param member 值
	 * @return 1 1个成员被添加 0 零个成员已被添加
	 */
	public static long zadd(String key, double score, String member) {
		ICache cache = getCache();
		// Sorted-set results are returned unchanged, and nothing read or written through zadd and
		// the other z methods is edm-wrapped.
		return cache.zadd(key, score, member);
	}
	
	/**
	 * 为有序集 key 添加一个成员
	 *
	 * @param cacheName 缓存名称
	 * @param key     key
	 * @param score  分数
	 * @param member 值
	 * @return 1 1个成员被添加 0 零个成员已被添加
	 */
	public static long zadd(String cacheName, String key, double score, String member) {
		ICache cache = getCache(cacheName);
		return cache.zadd(key, score, member);
	}
	
	/**
	 * 为有序集 key 添加一个成员
	 *
	 * @param srvIdentifer 服务别名
	 * @param cacheName 缓存名称
	 * @param key     key
	 * @param score  分数
	 * @param member 值
	 * @return 1 1个成员被添加 0 零个成员已被添加
	 */
	public static long zadd(String srvIdentifer, String cacheName, String key, double score, String member) {
		ICache cache = getCache(srvIdentifer, cacheName);
		return cache.zadd(key, score, member);
	}

	/**
	 * 给 member 的分数增加一个值。
	 *
	 * @param key     key
	 * @param score  增加的分数
	 * @param member 值
	 * @return 分数
	 */
	public static double zincrby(String key, double score, String member) {
		ICache cache = getCache();
		return cache.zincrby(key, score, member);
	}

	/**
	 * 给 member 的分数增加一个值。
	 *
	 * @param cacheName 缓存名称
	 * @param key     key
	 * @param score  增加的分数
	 * @param member 值
	 * @return 分数
	 */
	public static double zincrby(String cacheName, String key, double score, String member) {
		ICache cache = getCache(cacheName);
		return cache.zincrby(key, score, member);
	}

	/**
	 * 给 member 的分数增加一个值。
	 *
	 * @param srvIdentifer 服务别名
	 * @param cacheName 缓存名称
	 * @param key     key
	 * @param score  增加的分数
	 * @param member 值
	 * @return 分数
	 */
	public static double zincrby(String srvIdentifer, String cacheName, String key, double score, String member) {
		ICache cache = getCache(srvIdentifer, cacheName);
		return cache.zincrby(key, score, member);
	}

	/**
	 * 返回存储在有序集合key中的指定范围的元素。 返回的元素可以认为是按得分从最低到最高排列。 如果得分相同，将按字典排序。
	 *
	 * @param key   key
	 * @param start 开始
	 * @param end   结束
	 * @return 范围结果
	 */
	public static Set<String> zrange(String key, long start, long end) {
		ICache cache = getCache();
		return cache.zrange(key, start, end);
	}

	/**
	 * 返回存储在有序集合key中的指定范围的元素。 返回的元素可以认为是按得分从最低到最高排列。 如果得分相同，将按字典排序。
	 *
	 * @param cacheName 缓存名称
	 * @param key   key
	 * @param start 开始
	 * @param end   结束
	 * @return 范围结果
	 */
	public static Set<String> zrange(String cacheName, String key, long start, long end) {
		ICache cache = getCache(cacheName);
		return cache.zrange(key, start, end);
	}

	/**
	 * 返回存储在有序集合key中的指定范围的元素。 返回的元素可以认为是按得分从最低到最高排列。 如果得分相同，将按字典排序。
	 *
	 * @param srvIdentifer 服务别名
	 * @param cacheName 缓存名称
	 * @param key   key
	 * @param start 开始
	 * @param end   结束
	 * @return 范围结果
	 */
	public static Set<String> zrange(String srvIdentifer, String cacheName, String key, long start, long end) {
		ICache cache = getCache(srvIdentifer, cacheName);
		return cache.zrange(key, start, end);
	}

	/**
	 * 删除一个或多个成员。 不存在的成员将被忽略。
	 *
	 * @param key     key
	 * @param members 成员
	 * @return 被删除的个数
	 */
	public static long zrem(String key, String[] members) {
		ICache cache = getCache();
		return cache.zrem(key, members);
	}

	/**
	 * 删除一个或多个成员。 不存在的成员将被忽略。
	 *
	 * @param cacheName 缓存名称
	 * @param key     key
	 * @param members 成员
	 * @return 被删除的个数
	 */
	public static long zrem(String cacheName, String key, String[] members) {
		ICache cache = getCache(cacheName);
		return cache.zrem(key, members);
	}

	/**
	 * 删除一个或多个成员。 不存在的成员将被忽略。
	 *
	 * @param srvIdentifer 服务别名
	 * @param cacheName 缓存名称
	 * @param key     key
	 * @param members 成员
	 * @return 被删除的个数
	 */
	public static long zrem(String srvIdentifer, String cacheName, String key, String[] members) {
		ICache cache = getCache(srvIdentifer, cacheName);
		return cache.zrem(key, members);
	}

	/**
	 * 移除有序集key中，指定排名(rank)区间内的所有成员。
	 *
	 * @param key   key
	 * @param start 开始索引
	 * @param end   结束索引
	 * @return 被删除个数
	 */
	public static long zremrangeByRank(String key, long start, long end) {
		ICache cache = getCache();
		return cache.zremrangeByRank(key, start, end);
	}

	/**
	 * 移除有序集key中，指定排名(rank)区间内的所有成员。
	 *
	 * @param cacheName 缓存名称
	 * @param key   key
	 * @param start 开始索引
	 * @param end   结束索引
	 * @return 被删除个数
	 */
	public static long zremrangeByRank(String cacheName, String key, long start, long end) {
		ICache cache = getCache(cacheName);
		return cache.zremrangeByRank(key, start, end);
	}

	/**
	 * 移除有序集key中，指定排名(rank)区间内的所有成员。
	 *
	 * @param srvIdentifer 服务别名
	 * @param cacheName 缓存名称
	 * @param key   key
	 * @param start 开始索引
	 * @param end   结束索引
	 * @return 被删除个数
	 */
	public static long zremrangeByRank(String srvIdentifer, String cacheName, String key, long start, long end) {
		ICache cache = getCache(srvIdentifer, cacheName);
		return cache.zremrangeByRank(key, start, end);
	}

	/**
	 * 移除有序集key中，指定分数（score）区间内的所有成员。
	 *
	 * @param key   key
	 * @param start 分数开始
	 * @param end   分数结束
	 * @return 被删除个数
	 */
	public static long zremrangeByScore(String key, double start, double end) {
		ICache cache = getCache();
		return cache.zremrangeByScore(key, start, end);
	}

	/**
	 * 移除有序集key中，指定分数（score）区间内的所有成员。
	 *
	 * @param cacheName 缓存名称
	 * @param key   key
	 * @param start 分数开始
	 * @param end   分数结束
	 * @return 被删除个数
	 */
	public static long zremrangeByScore(String cacheName, String key, double start, double end) {
		ICache cache = getCache(cacheName);
		return cache.zremrangeByScore(key, start, end);
	}

	/**
	 * 移除有序集key中，指定分数（score）区间内的所有成员。
	 *
	 * @param srvIdentifer 服务别名
	 * @param cacheName 缓存名称
	 * @param key   key
	 * @param start 分数开始
	 * @param end   分数结束
	 * @return 被删除个数
	 */
	public static long zremrangeByScore(String srvIdentifer, String cacheName, String key, double start, double end) {
		ICache cache = getCache(srvIdentifer, cacheName);
		return cache.zremrangeByScore(key, start, end);
	}

	/**
	 * 返回有序集key中，指定区间内的成员。 其中成员的位置按分数值递减（从大到小）来排列。
	 *
	 * @param key   key
	 * @param start 开始索引
	 * @param end   结束索引
	 * @return 返回指定区间内的成员
	 */
	public static Set<String> zrevrange(String key, long start, long end) {
		ICache cache = getCache();
		return cache.zrevrange(key, start, end);
	}

	/**
	 * 返回有序集key中，指定区间内的成员。 其中成员的位置按分数值递减（从大到小）来排列。
	 *
	 * @param cacheName 缓存名称
	 * @param key   key
	 * @param start 开始索引
	 * @param end   结束索引
	 * @return 返回指定区间内的成员
	 */
	public static Set<String> zrevrange(String cacheName, String key, long start, long end) {
		ICache cache = getCache(cacheName);
		return cache.zrevrange(key, start, end);
	}

	/**
	 * 返回有序集key中，指定区间内的成员。 其中成员的位置按分数值递减（从大到小）来排列。
	 *
	 * @param srvIdentifer 服务别名
	 * @param cacheName 缓存名称
	 * @param key   key
	 * @param start 开始索引
	 * @param end   结束索引
	 * @return 返回指定区间内的成员
	 */
	public static Set<String> zrevrange(String srvIdentifer, String cacheName, String key, long start, long end) {
		ICache cache = getCache(srvIdentifer, cacheName);
		return cache.zrevrange(key, start, end);
	}

	/**
	 * 返回有序集key中,分数在max和min之间的成员。 其中成员的位置按分数值递减（从大到小）来排列。
	 *
	 * @param key key
	 * @param max 最大得分
	 * @param min 最小得分
	 * @return 所有成员的分数在max和min之间的集合
	 */
	public static Set<String> zrevrangeByScore(String key, double max, double min) {
		ICache cache = getCache();
		return cache.zrevrangeByScore(key, max, min);
	}

	/**
	 * 返回有序集key中,分数在max和min之间的成员。 其中成员的位置按分数值递减（从大到小）来排列。
	 *
	 * @param cacheName 缓存名称
	 * @param key key
	 * @param max 最大得分
	 * @param min 最小得分
	 * @return 所有成员的分数在max和min之间的集合
	 */
	public static Set<String> zrevrangeByScore(String cacheName,String key, double max, double min) {
		ICache cache = getCache(cacheName);
		return cache.zrevrangeByScore(key, max, min);
	}

	/**
	 * 返回有序集key中,分数在max和min之间的成员。 其中成员的位置按分数值递减（从大到小）来排列。
	 *
	 * @param srvIdentifer 服务别名
	 * @param cacheName 缓存名称
	 * @param key key
	 * @param max 最大得分
	 * @param min 最小得分
	 * @return 所有成员的分数在max和min之间的集合
	 */
	public static Set<String> zrevrangeByScore(String srvIdentifer, String cacheName,String key, double max, double min) {
		ICache cache = getCache(srvIdentifer, cacheName);
		return cache.zrevrangeByScore(key, max, min);
	}
	
	/**
	 * 返回集合中指定元素的分数
	 *
	 * @param key key
	 * @param member 成员
	 *
	 * @return double
	 */
	public static double zscore(String key, String member) {
		ICache cache = getCache();
		return cache.zscore(key, member);
	}

	/**
	 * 返回集合中指定元素的分数
	 *
	 * @param cacheName 缓存名称
	 * @param key key
	 * @param member 成员
	 *
	 * @return double
	 */
	public static double zscore(String cacheName, String key, String member) {
		ICache cache = getCache(cacheName);
		return cache.zscore(key, member);
	}

	/**
	 * 返回集合中指定元素的分数
	 *
	 * @param srvIdentifer 服务别名
	 * @param cacheName 缓存名称
	 * @param key key
	 * @param member 成员
	 *
	 * @return double
	 */
	public static double zscore(String srvIdentifer, String cacheName, String key, String member) {
		ICache cache = getCache(srvIdentifer, cacheName);
		return cache.zscore(key, member);
	}

	/**
	 * 从列表中取出[start,end]间的元素
	 * @param key key
	 * @param start 开始索引
	 * @param end 结束索引
	 *
	 * @return List<String>
	 */
	public static List<String> lrange(String key,long start,long end) {
		ICache cache = getCache();
		return cache.lrange(key, start, end);
	}

	/**
	 * 从列表中取出[start,end]间的元素
	 * @param cacheName 缓存名称
	 * @param key key
	 * @param start 开始索引
	 * @param end 结束索引
	 *
	 * @return List<String>
	 */
	public static List<String> lrange(String cacheName, String key,long start,long end) {
		ICache cache = getCache(cacheName);
		return cache.lrange(key, start, end);
	}

	/**
	 * 从列表中取出[start,end]间的元素
	 * @param srvIdentifer 服务别名
	 * @param cacheName 缓存名称
	 * @param key key
	 * @param start 开始索引
	 * @param end 结束索引
	 *
	 * @return List<String>
	 */
	public static List<String> lrange(String srvIdentifer, String cacheName, String key,long start,long end) {
		ICache cache = getCache(srvIdentifer, cacheName);
		return cache.lrange(key, start, end);
	}

	/**
	 * 删除并获取列表中的第一个元素，或阻塞，直到有一个可用
	 * @param timeout 超时时间
	 * @param key key
	 *
	 * @return List<String>
	 */
	public static List<String> blpop(int timeout, String key) {
		ICache cache = getCache();
		// The timeout is handed to ICache.blpop unchanged; this method adds no waiting of its own.
		return cache.blpop(timeout, key);
	}

	/**
	 * 删除并获取列表中的第一个元素，或阻塞，直到有一个可用
	 * @param cacheName 缓存名称
	 * @param timeout 超时时间
	 * @param key key
	 *
	 * @return List<String>
	 */
	public static List<String> blpop(String cacheName, int timeout, String key) {
		ICache cache = getCache(cacheName);
		return cache.blpop(timeout, key);
	}

	/**
	 * 删除并获取列表中的第一个元素，或阻塞，直到有一个可用
	 * @param srvIdentifer 服务别名
	 * @param cacheName 缓存名称
	 * @param timeout 超时时间
	 * @param key key
	 *
	 * @return List<String>
	 */
	public static List<String> blpop(String srvIdentifer, String cacheName, int timeout, String key) {
		ICache cache = getCache(srvIdentifer, cacheName);
		return cache.blpop(timeout, key);
	}

	/**
	 * 移除并返回列表第一个元素
	 * @param key key
	 *
	 * @return String
	 */
	public static String lpop(String key){
		ICache cache = getCache();
		return cache.lpop(key);
	}	  

    /**
     * 移除并返回列表第一个元素
     * @param cacheName 缓存名称
     * @param key key
     *
     * @return String
     */
    public static String lpop(String cacheName, String key){
        ICache cache = getCache(cacheName);
        return cache.lpop(key);
    }	 

	/**
	 * 移除并返回列表第一个元素
	 * @param srvIdentifer 服务别名
     * @param cacheName 缓存名称
	 * @param key key
	 *
	 * @return String
	 */
	public static String lpop(String srvIdentifer, String cacheName, String key){
		ICache cache = getCache(srvIdentifer, cacheName);
		return cache.lpop(key);
	}	 

	/**
	 * 移除并返回列表最后一个元素
	 * @param key key
	 *
	 * @return String
	 */
	public static String rpop(String key){
		ICache cache = getCache();
		return cache.rpop(key);
	}	  

    /**
     * 移除并返回列表最后一个元素
     * @param cacheName 缓存名称
     * @param key key
     *
     * @return String
     */
    public static String rpop(String cacheName, String key){
        ICache cache = getCache(cacheName);
        return cache.rpop(key);
    }	 

	/**
	 * 移除并返回列表最后一个元素
	 * @param srvIdentifer 服务别名
     * @param cacheName 缓存名称
	 * @param key key
	 *
	 * @return String
	 */
	public static String rpop(String srvIdentifer, String cacheName, String key){
		ICache cache = getCache(srvIdentifer, cacheName);
		return cache.rpop(key);
	}	 

	/**
	 * rpop，阻塞属性
	 * @param timeout 超时时间
	 * @param key key
	 *
	 * @return List<String>
	 */
	public static List<String> brpop(int timeout,String key){
		ICache cache = getCache();
		// The timeout is handed to ICache.brpop unchanged; this method adds no waiting of its own.
		return cache.brpop(timeout,key);
	}	  

    /**
     * rpop，阻塞属性
     * @param cacheName 缓存名称
     * @param timeout 超时时间
     * @param key key
     *
     * @return List<String>
     */
    public static List<String> brpop(String cacheName, int timeout,String key){
        ICache cache = getCache(cacheName);
        return cache.brpop(timeout,key);
    }	 

	/**
	 * rpop，阻塞属性
	 * @param srvIdentifer 服务别名
     * @param cacheName 缓存名称
	 * @param timeout 超时时间
	 * @param key key
	 *
	 * @return List<String>
	 */
	public static List<String> brpop(String srvIdentifer, String cacheName, int timeout,String key){
		ICache cache = getCache(srvIdentifer, cacheName);
		return cache.brpop(timeout,key);
	}	 

	/**
	 * 从列表左边设置值
	 * @param key key
	 * @param strings 字符串
	 *
	 * @return long
	 */
	public static long lpush(String key,String[] strings){
		ICache cache = getCache();
		// List values are plain strings; nothing pushed or popped through the list methods is
		// edm-wrapped.
		return cache.lpush(key,strings);
	}	  

    /**
     * 从列表左边设置值
     * @param cacheName 缓存名称
     * @param key key
     * @param strings 字符串
     *
     * @return long
     */
    public static long lpush(String cacheName, String key,String[] strings){
        ICache cache = getCache(cacheName);
        return cache.lpush(key,strings);
    }	 

	/**
	 * 从列表左边设置值
     * @param srvIdentifer 服务别名
     * @param cacheName 缓存名称
     * @param key key
     * @param strings 字符串
     *
     * @return long
	 */
	public static long lpush(String srvIdentifer, String cacheName, String key,String[] strings){
		ICache cache = getCache(srvIdentifer, cacheName);
		return cache.lpush(key,strings);
	}	 

	/**
	 * 从列表右边设置值
     * @param key key
	 * @param strings 字符串
	 *
	 * @return long
	 */
	public static long rpush(String key,String[] strings){
		ICache cache = getCache();
		return cache.rpush(key,strings);
	}	  

    /**
     * 从列表右边设置值
     * @param cacheName 缓存名称
     * @param key key
     * @param strings 字符串
     *
     * @return long
     */
    public static long rpush(String cacheName, String key,String[] strings){
        ICache cache = getCache(cacheName);
        return cache.rpush(key,strings);
    }	 

	/**
	 * 从列表右边设置值
     * @param srvIdentifer 服务别名
     * @param cacheName 缓存名称
     * @param key key
     * @param strings 字符串
     *
     * @return long
	 */
	public static long rpush(String srvIdentifer, String cacheName, String key,String[] strings){
		ICache cache = getCache(srvIdentifer, cacheName);
		return cache.rpush(key,strings);
	}	 

	/**
	 * 根据索引保留指定列表中的数据
     * @param key key
	 * @param start 开始
	 * @param end 结束
	 *
	 * @return String
	 */
	public static String ltrim(String key,long start,long end) {
		ICache cache = getCache();
		return cache.ltrim(key,start,end);
	}	  

    /**
     * 根据索引保留指定列表中的数据
     * @param cacheName 缓存名称
     * @param key key
     * @param start 开始
     * @param end 结束
     *
     * @return String
     */
    public static String ltrim(String cacheName, String key,long start,long end) {
        ICache cache = getCache(cacheName);
        return cache.ltrim(key,start,end);
    }	 

	/**
	 * 根据索引保留指定列表中的数据
     * @param srvIdentifer 服务别名
     * @param cacheName 缓存名称
     * @param key key
     * @param start 开始
     * @param end 结束
     *
     * @return String
	 */
	public static String ltrim(String srvIdentifer, String cacheName, String key,long start,long end) {
		ICache cache = getCache(srvIdentifer, cacheName);
		return cache.ltrim(key,start,end);
	}	 
	
	//无序集合相关的方法

    /**
     * 向集合中，添加成员元素。
     * @param srvIdentifer 服务别名
     * @param cacheName 缓存名称
     * @param key key
     * @param member 成员元素
     * @return 返回添加元素的个数
     */
    public static Long sadd( String srvIdentifer, String cacheName, String key, String... member){
        // The set operations exist only with a service alias and a cache name; there is no
        // default-cache or name-only variant.
        ICache cache = getCache(srvIdentifer, cacheName);
        return cache.sadd(key, member);
    }

    /**
     * 向集合中，添加成员元素。
     * @param srvIdentifer 服务别名
     * @param cacheName 缓存名称
     * @param key key
     * @param member 成员元素
     * @return 返回添加元素的个数
     */
    public static Long sadd(String srvIdentifer, String cacheName, String key , List<String> member ){
        ICache cache = getCache(srvIdentifer, cacheName);
        return cache.sadd(key, member);
    }


    /**
     * 返回集合中的所有成员
     * @param srvIdentifer 服务别名
     * @param cacheName 缓存名称
     * @param key key
     * @return 返回集合中的所有元素
     */
    public static Set<String> smembers(String srvIdentifer, String cacheName, String key){
        ICache cache = getCache(srvIdentifer, cacheName);
        return cache.smembers(key);
    }

    /**
     * 移除集合中一个或多个成员元素，不存在的成员会被忽略。
     * @param srvIdentifer 服务别名
     * @param cacheName 缓存名称
     * @param key key
     * @param member member
     * @return 返回移除元素的个数
     */
    public static Long srem(String srvIdentifer, String cacheName, String key, String... member){
        ICache cache = getCache(srvIdentifer, cacheName);
        return cache.srem(key, member);
    }

    /**
     * 移除集合中一个随机成员元素
     * @param srvIdentifer 服务别名
     * @param cacheName 缓存名称
     * @param key key
     * @return 返回被移除的元素
     */
    public static String spop(String srvIdentifer, String cacheName, String key){
        ICache cache = getCache(srvIdentifer, cacheName);
        return cache.spop(key);
    }

    /**
     * 移除集合中随机成员元素
     * @param srvIdentifer 服务别名
     * @param cacheName 缓存名称
     * @param key key
     * @return 返回被移除元素
     */
    public static Set<String> spop(String srvIdentifer, String cacheName, String key, long count){
        ICache cache = getCache(srvIdentifer, cacheName);
        return cache.spop(key, count);
    }

    /**
     * 获取集合中元素的个数
     * @param srvIdentifer 服务别名
     * @param cacheName 缓存名称
     * @param key key
     * @return 返回集合元素个数
     */
    public static Long scard(String srvIdentifer, String cacheName, String key){
        ICache cache = getCache(srvIdentifer, cacheName);
        return cache.scard(key);
    }

    /**
     * 判断member是不是集合key的成员
     * @param srvIdentifer 服务别名
     * @param cacheName 缓存名称
     * @param key key
     * @return 返回判断结果；true或者false
     */
    public static Boolean sismember(String srvIdentifer, String cacheName ,String key, String member){
        ICache cache = getCache(srvIdentifer, cacheName);
        return cache.sismember(key, member);
    }

    /**
     * 随机返回集合中的一个元素
     * @param srvIdentifer 服务别名
     * @param cacheName 缓存名称
     * @param key key
     * @return 返回集合中的元素；随机形
     */
    public static String srandmember(String srvIdentifer, String cacheName, String key){
        ICache cache = getCache(srvIdentifer, cacheName);
        return cache.srandmember(key);
    }

    /**
     * 对集合中的元素进行排序
     * @param srvIdentifer  服务别名
     * @param cacheName 缓存名称
     * @param key key
     * @return 返回排序后的元素；按照自然顺序排序
     */
    public static List<String> sort(String srvIdentifer, String cacheName, String key){
        ICache cache = getCache(srvIdentifer, cacheName);
        return cache.sort(key);
    }

    /**
     * 随机返回集合中的count个元素
     * @param srvIdentifer  服务别名
     * @param cacheName 缓存名称
     * @param key key
     * @param count 随机获取元素的个数
     * @return 返回集合中的元素；随机获取
     */
    public static List<String> srandmember(String srvIdentifer, String cacheName, String key, int count){
        ICache cache = getCache(srvIdentifer, cacheName);
        return cache.srandmember(key, count);
    }

    /**
     * 返回匹配pattern的所有key
     * @param srvIdentifer  服务别名
     * @param cacheName 缓存名称
     * @param pattern 匹配模式
     * @return [\"key1\", \"key2\"]
     */
    public static List<String> keys(String srvIdentifer, String cacheName, String pattern){
        ICache cache = getCache(srvIdentifer, cacheName);
        // The pattern is passed to ICache.keys unchanged. This method always needs a service alias
        // and a cache name.
        return cache.keys(pattern);
    }
	
	private static ICache getCache() {
		int gid = getGid();
		// A null cache name selects the group's default cache. This is the only difference from
		// the one-name lookup below.
		return CacheProvider.getInstance().getCache(gid, null);
	}

	private static ICache getCache(String cacheName) {
		int gid = getGid();
		// cacheName is passed as given, so a null name here reaches CacheProvider exactly as the
		// default lookup does.
		return CacheProvider.getInstance().getCache(gid, cacheName);
	}

	private static ICache getCache(String srvIdentifer, String cacheName) {
		int gid = getGid();
		// The service alias is passed alongside the cache name. The group id still always comes
		// from the calling context.
		return CacheProvider.getInstance().getCache(gid, srvIdentifer, cacheName);
	}

	/**
	 * The group id is read from the current service context on every call and is never kept in a
	 * field. Each operation therefore works on the caches of the service group of whichever
	 * context calls it.
	 */
	private static int getGid() {
		EnvContextHolder contextHolder = EnvContextHolder.getHolder();
		return contextHolder.getSvc().getGid();
	}

	/**
	 * 缓存操作异常类
	 */
	public static class CacheOperationException extends Exception {

		/**
		 * This value is fixed so that serialized instances of the exception stay compatible as
		 * long as it is unchanged.
		 */
		private static final long serialVersionUID = 3574044698479626381L;

		public CacheOperationException(String msg) {
			super(msg);
		}

		/**
		 * The CacheException is kept as the cause, so its message and trace stay reachable through
		 * getCause.
		 */
		public CacheOperationException(Throwable throwable) {
			super(throwable);
		}

		public CacheOperationException(String msg, Throwable throwable) {
			super(msg, throwable);
		}
	}
}
