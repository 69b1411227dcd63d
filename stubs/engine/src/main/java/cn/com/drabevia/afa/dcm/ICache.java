/*
 * Stand-in for the platform distributed cache (dcm): one named cache with Redis-like operations on
 * values, hashes, counters, sorted sets, lists and sets. Writes report errors as CacheException.
 */
package cn.com.drabevia.afa.dcm;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface ICache {
	// values
	void put(String key, Object value, boolean replication) throws CacheException;

	void put(String key, Object value, String nxxx, String expx, long time) throws CacheException;

	void put(Map<String, Object> batchData, boolean replication) throws CacheException;

	void putAsString(String key, String value) throws CacheException;

	void putAsString(String key, String value, String nxxx, String expx, long time) throws CacheException;

	void expire(String key, int seconds) throws CacheException;

	void pexpire(String key, long milliseconds) throws CacheException;

	Object get(String key);

	String getAsString(String key);

	Map<String, Object> get(List<String> keys);

	List<String> getKeys();

	List<String> keys(String pattern);

	boolean exists(String key);

	boolean isExpired(String key);

	boolean remove(String key) throws CacheException;

	void removeAll() throws CacheException;

	// hashes
	void hSet(String hid, String key, Object value) throws CacheException;

	void hSetAsString(String hid, String key, String value) throws CacheException;

	Object hGet(String hid, String key);

	String hGetAsString(String hid, String key);

	long hLen(String hid);

	long hIncrBy(String hid, String key, long increment) throws CacheException;

	double hIncrByFloat(String hid, String key, double increment) throws CacheException;

	boolean hDel(String hid, String[] fields) throws CacheException;

	Map<String, String> hgetAllAsString(String hid);

	List<String> hmgetAsString(String hid, String[] fields);

	// counters
	long incrBy(String key, long increment) throws CacheException;

	double incrByFloat(String key, double increment) throws CacheException;

	// sorted sets
	long zadd(String key, double score, String member);

	double zincrby(String key, double score, String member);

	Set<String> zrange(String key, long start, long end);

	Set<String> zrevrange(String key, long start, long end);

	Set<String> zrevrangeByScore(String key, double max, double min);

	long zrem(String key, String[] members);

	long zremrangeByRank(String key, long start, long end);

	long zremrangeByScore(String key, double start, double end);

	Double zscore(String key, String member);

	// lists
	long lpush(String key, String[] values);

	long rpush(String key, String[] values);

	String lpop(String key);

	String rpop(String key);

	List<String> blpop(int timeout, String key);

	List<String> brpop(int timeout, String key);

	List<String> lrange(String key, long start, long end);

	String ltrim(String key, long start, long end);

	// sets
	Long sadd(String key, String... members);

	Long sadd(String key, List<String> members);

	Long srem(String key, String... members);

	Set<String> smembers(String key);

	Long scard(String key);

	Boolean sismember(String key, String member);

	String spop(String key);

	Set<String> spop(String key, long count);

	String srandmember(String key);

	List<String> srandmember(String key, int count);

	List<String> sort(String key);
}
