/*
 * Stand-in for one cache of the platform distributed cache (dcm), a Redis-like cluster: it keeps
 * everything in this JVM with Redis rules (expiry, NX/XX, counters kept as text, sorted sets,
 * lists with blocking pops, sets; a key holds one kind of value and an emptied collection is
 * dropped). A key of the wrong kind fails with a WRONGTYPE error: CacheException for writes,
 * IllegalStateException for the operations that declare no exception.
 */
package cn.com.drabevia.afa.dcm;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.regex.Pattern;

class MemoryCache implements ICache {
	private static final String WRONGTYPE = "WRONGTYPE Operation against a key holding the wrong kind of value";

	private static final class Entry {
		final Object value;
		long expireAt;

		Entry(Object value, long expireAt) {
			this.value = value;
			this.expireAt = expireAt;
		}
	}

	private static final class Hash extends HashMap<String, Object> {
		private static final long serialVersionUID = 1L;
	}

	private static final class ZSet extends HashMap<String, Double> {
		private static final long serialVersionUID = 1L;
	}

	private static final class StrList extends LinkedList<String> {
		private static final long serialVersionUID = 1L;
	}

	private static final class StrSet extends LinkedHashSet<String> {
		private static final long serialVersionUID = 1L;
	}

	private final Map<String, Entry> entries = new HashMap<String, Entry>();
	private final Random random = new Random();

	// ---------------------------------------------------------------- helpers

	private Entry live(String key) {
		Entry e = entries.get(key);
		if (e != null && e.expireAt != 0 && System.currentTimeMillis() >= e.expireAt) {
			entries.remove(key);
			return null;
		}
		return e;
	}

	private static boolean isCollection(Object value) {
		return value instanceof Hash || value instanceof ZSet || value instanceof StrList || value instanceof StrSet;
	}

	/** The plain value of a key, null when absent. */
	private Object value(String key) {
		Entry e = live(key);
		if (e == null) {
			return null;
		}
		if (isCollection(e.value)) {
			throw new IllegalStateException(WRONGTYPE);
		}
		return e.value;
	}

	/** The collection of a key; with a non-null empty one it is created when absent. */
	private <T> T typed(String key, Class<T> type, T empty) {
		Entry e = live(key);
		if (e == null) {
			if (empty != null) {
				entries.put(key, new Entry(empty, 0));
			}
			return empty;
		}
		if (!type.isInstance(e.value)) {
			throw new IllegalStateException(WRONGTYPE);
		}
		return type.cast(e.value);
	}

	/** typed() for a write, which reports a key of the wrong kind as a CacheException. */
	private <T> T writable(String key, Class<T> type, T empty) throws CacheException {
		try {
			return typed(key, type, empty);
		} catch (IllegalStateException e) {
			throw new CacheException(e.getMessage());
		}
	}

	/** The live entry of a plain value to overwrite, null when absent; a collection is a CacheException. */
	private Entry writablePlain(String key) throws CacheException {
		Entry e = live(key);
		if (e != null && isCollection(e.value)) {
			throw new CacheException(WRONGTYPE);
		}
		return e;
	}

	private void dropIfEmpty(String key, Object collection) {
		if (collection instanceof Map ? ((Map<?, ?>) collection).isEmpty() : ((java.util.Collection<?>) collection).isEmpty()) {
			entries.remove(key);
		}
	}

	private static String asString(Object value) {
		if (value == null || value instanceof String) {
			return (String) value;
		}
		if (value instanceof ElementWrapper) {
			return ((ElementWrapper) value).getContent();
		}
		return String.valueOf(value);
	}

	private static String format(double d) {
		return BigDecimal.valueOf(d).stripTrailingZeros().toPlainString();
	}

	private static long parseLong(Object value) throws CacheException {
		try {
			return value == null ? 0 : Long.parseLong(asString(value));
		} catch (NumberFormatException e) {
			throw new CacheException("ERR value is not an integer or out of range");
		}
	}

	private static double parseDouble(Object value) throws CacheException {
		try {
			return value == null ? 0 : Double.parseDouble(asString(value));
		} catch (NumberFormatException e) {
			throw new CacheException("ERR value is not a valid float");
		}
	}

	/** [start, end] as Redis reads it (negative counts from the end), clipped to the size. */
	private static int[] range(long start, long end, int size) {
		if (start < 0) {
			start += size;
		}
		if (end < 0) {
			end += size;
		}
		if (start < 0) {
			start = 0;
		}
		if (end >= size) {
			end = size - 1;
		}
		if (start > end) {
			return new int[] { 0, -1 };
		}
		return new int[] { (int) start, (int) end };
	}

	private static List<String> ascending(final ZSet zset) {
		List<String> members = new ArrayList<String>(zset.keySet());
		Collections.sort(members, new Comparator<String>() {
			@Override
			public int compare(String a, String b) {
				int c = Double.compare(zset.get(a), zset.get(b));
				return c != 0 ? c : a.compareTo(b);
			}
		});
		return members;
	}

	private static Set<String> slice(List<String> members, long start, long end) {
		int[] r = range(start, end, members.size());
		return new LinkedHashSet<String>(members.subList(r[0], r[1] + 1));
	}

	// ---------------------------------------------------------------- values

	@Override
	public synchronized void put(String key, Object value, boolean replication) throws CacheException {
		entries.put(key, new Entry(value, 0));
	}

	@Override
	public synchronized void put(String key, Object value, String nxxx, String expx, long time) throws CacheException {
		boolean nx = "NX".equalsIgnoreCase(nxxx);
		if (!nx && !"XX".equalsIgnoreCase(nxxx)) {
			throw new CacheException("ERR syntax error: nxxx must be NX or XX, not " + nxxx);
		}
		long millis;
		if ("EX".equalsIgnoreCase(expx)) {
			millis = time * 1000;
		} else if ("PX".equalsIgnoreCase(expx)) {
			millis = time;
		} else {
			throw new CacheException("ERR syntax error: expx must be EX or PX, not " + expx);
		}
		if (time <= 0) {
			throw new CacheException("ERR invalid expire time in set");
		}
		boolean present = live(key) != null;
		if (nx == present) {
			return;
		}
		entries.put(key, new Entry(value, System.currentTimeMillis() + millis));
	}

	@Override
	public synchronized void put(Map<String, Object> batchData, boolean replication) throws CacheException {
		if (batchData == null || batchData.isEmpty()) {
			throw new CacheException("ERR wrong number of arguments for 'mset' command");
		}
		for (Map.Entry<String, Object> e : batchData.entrySet()) {
			entries.put(e.getKey(), new Entry(e.getValue(), 0));
		}
	}

	@Override
	public void putAsString(String key, String value) throws CacheException {
		put(key, value, false);
	}

	@Override
	public void putAsString(String key, String value, String nxxx, String expx, long time) throws CacheException {
		put(key, (Object) value, nxxx, expx, time);
	}

	@Override
	public void expire(String key, int seconds) throws CacheException {
		pexpire(key, seconds * 1000L);
	}

	@Override
	public synchronized void pexpire(String key, long milliseconds) throws CacheException {
		Entry e = live(key);
		if (e == null) {
			return;
		}
		if (milliseconds <= 0) {
			entries.remove(key);
		} else {
			e.expireAt = System.currentTimeMillis() + milliseconds;
		}
	}

	@Override
	public synchronized Object get(String key) {
		return value(key);
	}

	@Override
	public synchronized String getAsString(String key) {
		return asString(value(key));
	}

	@Override
	public synchronized Map<String, Object> get(List<String> keys) {
		Map<String, Object> found = new LinkedHashMap<String, Object>();
		for (String key : keys) {
			Entry e = live(key);
			if (e != null && !isCollection(e.value)) {
				found.put(key, e.value);
			}
		}
		return found;
	}

	@Override
	public synchronized List<String> getKeys() {
		return keys("*");
	}

	@Override
	public synchronized List<String> keys(String pattern) {
		StringBuilder regex = new StringBuilder();
		for (char c : pattern.toCharArray()) {
			if (c == '*') {
				regex.append(".*");
			} else if (c == '?') {
				regex.append('.');
			} else if (c == '[' || c == ']') {
				regex.append(c);
			} else {
				// A backslash takes this branch and is matched as itself, so the pattern "a\*"
				// matches "a\" followed by any text. In a Redis glob a backslash escapes the next
				// character, so there "a\*" matches only the key "a*".
				regex.append(Pattern.quote(String.valueOf(c)));
			}
		}
		Pattern p = Pattern.compile(regex.toString(), Pattern.DOTALL);
		List<String> keys = new ArrayList<String>();
		for (String key : new ArrayList<String>(entries.keySet())) {
			if (live(key) != null && p.matcher(key).matches()) {
				keys.add(key);
			}
		}
		// Keys come back sorted by text here, while Redis KEYS returns them in no set order.
		Collections.sort(keys);
		return keys;
	}

	@Override
	public synchronized boolean exists(String key) {
		return live(key) != null;
	}

	@Override
	public boolean isExpired(String key) {
		return !exists(key);
	}

	@Override
	public synchronized boolean remove(String key) throws CacheException {
		return live(key) != null && entries.remove(key) != null;
	}

	@Override
	public synchronized void removeAll() throws CacheException {
		entries.clear();
	}

	// ---------------------------------------------------------------- hashes

	@Override
	public synchronized void hSet(String hid, String key, Object value) throws CacheException {
		writable(hid, Hash.class, new Hash()).put(key, value);
	}

	@Override
	public void hSetAsString(String hid, String key, String value) throws CacheException {
		hSet(hid, key, value);
	}

	@Override
	public synchronized Object hGet(String hid, String key) {
		Hash hash = typed(hid, Hash.class, null);
		return hash == null ? null : hash.get(key);
	}

	@Override
	public synchronized String hGetAsString(String hid, String key) {
		return asString(hGet(hid, key));
	}

	@Override
	public synchronized long hLen(String hid) {
		Hash hash = typed(hid, Hash.class, null);
		return hash == null ? 0 : hash.size();
	}

	@Override
	public synchronized long hIncrBy(String hid, String key, long increment) throws CacheException {
		Hash hash = writable(hid, Hash.class, new Hash());
		// A sum past the long range wraps around here: a field holding "9223372036854775807" plus
		// 1 gives -9223372036854775808. Redis refuses such an increment with an overflow error and
		// leaves the field as it was.
		long value = parseLong(hash.get(key)) + increment;
		hash.put(key, String.valueOf(value));
		return value;
	}

	@Override
	public synchronized double hIncrByFloat(String hid, String key, double increment) throws CacheException {
		Hash hash = writable(hid, Hash.class, new Hash());
		double value = parseDouble(hash.get(key)) + increment;
		hash.put(key, format(value));
		return value;
	}

	@Override
	public synchronized boolean hDel(String hid, String[] fields) throws CacheException {
		if (fields == null || fields.length == 0) {
			throw new CacheException("ERR wrong number of arguments for 'hdel' command");
		}
		Hash hash = writable(hid, Hash.class, null);
		if (hash == null) {
			return false;
		}
		boolean removed = false;
		for (String field : fields) {
			removed |= hash.containsKey(field);
			hash.remove(field);
		}
		dropIfEmpty(hid, hash);
		return removed;
	}

	@Override
	public synchronized Map<String, String> hgetAllAsString(String hid) {
		Map<String, String> all = new LinkedHashMap<String, String>();
		Hash hash = typed(hid, Hash.class, null);
		if (hash != null) {
			for (Map.Entry<String, Object> e : hash.entrySet()) {
				all.put(e.getKey(), asString(e.getValue()));
			}
		}
		return all;
	}

	@Override
	public synchronized List<String> hmgetAsString(String hid, String[] fields) {
		// An empty fields array gives an empty list here, while Redis rejects HMGET without fields
		// with a wrong-number-of-arguments error.
		Hash hash = typed(hid, Hash.class, null);
		List<String> values = new ArrayList<String>();
		for (String field : fields) {
			values.add(hash == null ? null : asString(hash.get(field)));
		}
		return values;
	}

	// ---------------------------------------------------------------- counters

	@Override
	public synchronized long incrBy(String key, long increment) throws CacheException {
		Entry e = writablePlain(key);
		// As in hIncrBy, a result past the long range wraps around here, while Redis refuses the
		// increment with an overflow error and keeps the old value.
		long value = parseLong(e == null ? null : e.value) + increment;
		entries.put(key, new Entry(String.valueOf(value), e == null ? 0 : e.expireAt));
		return value;
	}

	@Override
	public synchronized double incrByFloat(String key, double increment) throws CacheException {
		Entry e = writablePlain(key);
		double value = parseDouble(e == null ? null : e.value) + increment;
		entries.put(key, new Entry(format(value), e == null ? 0 : e.expireAt));
		return value;
	}

	// ---------------------------------------------------------------- sorted sets

	@Override
	public synchronized long zadd(String key, double score, String member) {
		return typed(key, ZSet.class, new ZSet()).put(member, score) == null ? 1 : 0;
	}

	@Override
	public synchronized double zincrby(String key, double score, String member) {
		ZSet zset = typed(key, ZSet.class, new ZSet());
		Double old = zset.get(member);
		double value = (old == null ? 0 : old) + score;
		zset.put(member, value);
		return value;
	}

	@Override
	public synchronized Set<String> zrange(String key, long start, long end) {
		ZSet zset = typed(key, ZSet.class, null);
		return zset == null ? new LinkedHashSet<String>() : slice(ascending(zset), start, end);
	}

	@Override
	public synchronized Set<String> zrevrange(String key, long start, long end) {
		ZSet zset = typed(key, ZSet.class, null);
		if (zset == null) {
			return new LinkedHashSet<String>();
		}
		List<String> members = ascending(zset);
		Collections.reverse(members);
		return slice(members, start, end);
	}

	@Override
	public synchronized Set<String> zrevrangeByScore(String key, double max, double min) {
		Set<String> found = new LinkedHashSet<String>();
		ZSet zset = typed(key, ZSet.class, null);
		if (zset != null) {
			List<String> members = ascending(zset);
			Collections.reverse(members);
			for (String member : members) {
				double score = zset.get(member);
				if (score >= min && score <= max) {
					found.add(member);
				}
			}
		}
		return found;
	}

	@Override
	public synchronized long zrem(String key, String[] members) {
		// An empty members array gives 0 here, while Redis rejects ZREM without members with a
		// wrong-number-of-arguments error.
		ZSet zset = typed(key, ZSet.class, null);
		if (zset == null) {
			return 0;
		}
		long removed = 0;
		for (String member : members) {
			if (zset.remove(member) != null) {
				removed++;
			}
		}
		dropIfEmpty(key, zset);
		return removed;
	}

	@Override
	public synchronized long zremrangeByRank(String key, long start, long end) {
		ZSet zset = typed(key, ZSet.class, null);
		if (zset == null) {
			return 0;
		}
		Set<String> doomed = slice(ascending(zset), start, end);
		zset.keySet().removeAll(doomed);
		dropIfEmpty(key, zset);
		return doomed.size();
	}

	@Override
	public synchronized long zremrangeByScore(String key, double start, double end) {
		ZSet zset = typed(key, ZSet.class, null);
		if (zset == null) {
			return 0;
		}
		long removed = 0;
		for (Iterator<Double> it = zset.values().iterator(); it.hasNext();) {
			double score = it.next();
			if (score >= start && score <= end) {
				it.remove();
				removed++;
			}
		}
		dropIfEmpty(key, zset);
		return removed;
	}

	@Override
	public synchronized Double zscore(String key, String member) {
		ZSet zset = typed(key, ZSet.class, null);
		return zset == null ? null : zset.get(member);
	}

	// ---------------------------------------------------------------- lists

	@Override
	public synchronized long lpush(String key, String[] values) {
		// An empty values array is accepted here and returns the current length. For a new key it
		// leaves an empty list stored under the key, so exists() then returns true. Redis rejects
		// LPUSH without values with a wrong-number-of-arguments error.
		StrList list = typed(key, StrList.class, new StrList());
		for (String value : values) {
			list.addFirst(value);
		}
		notifyAll();
		return list.size();
	}

	@Override
	public synchronized long rpush(String key, String[] values) {
		// As in lpush, an empty values array is accepted and can leave an empty list under a new
		// key, while Redis rejects RPUSH without values.
		StrList list = typed(key, StrList.class, new StrList());
		list.addAll(Arrays.asList(values));
		notifyAll();
		return list.size();
	}

	private String pop(String key, boolean left) {
		StrList list = typed(key, StrList.class, null);
		if (list == null) {
			return null;
		}
		String value = left ? list.removeFirst() : list.removeLast();
		dropIfEmpty(key, list);
		return value;
	}

	@Override
	public synchronized String lpop(String key) {
		return pop(key, true);
	}

	@Override
	public synchronized String rpop(String key) {
		return pop(key, false);
	}

	/** Waits up to timeout seconds (0: without limit) for an element; null when none came. */
	private List<String> blockingPop(int timeout, String key, boolean left) {
		// A negative timeout puts the deadline in the past. The first empty pop then returns null
		// without waiting. Redis refuses a negative timeout with an error.
		long deadline = System.currentTimeMillis() + timeout * 1000L;
		String value;
		while ((value = pop(key, left)) == null) {
			long wait = timeout == 0 ? 0 : deadline - System.currentTimeMillis();
			if (timeout != 0 && wait <= 0) {
				return null;
			}
			try {
				wait(wait);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return null;
			}
		}
		return Arrays.asList(key, value);
	}

	@Override
	public synchronized List<String> blpop(int timeout, String key) {
		return blockingPop(timeout, key, true);
	}

	@Override
	public synchronized List<String> brpop(int timeout, String key) {
		return blockingPop(timeout, key, false);
	}

	@Override
	public synchronized List<String> lrange(String key, long start, long end) {
		StrList list = typed(key, StrList.class, null);
		if (list == null) {
			return new ArrayList<String>();
		}
		int[] r = range(start, end, list.size());
		return new ArrayList<String>(list.subList(r[0], r[1] + 1));
	}

	@Override
	public synchronized String ltrim(String key, long start, long end) {
		StrList list = typed(key, StrList.class, null);
		if (list != null) {
			int[] r = range(start, end, list.size());
			List<String> kept = new ArrayList<String>(list.subList(r[0], r[1] + 1));
			list.clear();
			list.addAll(kept);
			dropIfEmpty(key, list);
		}
		return "OK";
	}

	// ---------------------------------------------------------------- sets

	@Override
	public synchronized Long sadd(String key, String... members) {
		return sadd(key, Arrays.asList(members));
	}

	@Override
	public synchronized Long sadd(String key, List<String> members) {
		if (members.isEmpty()) {
			throw new IllegalArgumentException("ERR wrong number of arguments for 'sadd' command");
		}
		StrSet set = typed(key, StrSet.class, new StrSet());
		long added = 0;
		for (String member : members) {
			if (set.add(member)) {
				added++;
			}
		}
		return added;
	}

	@Override
	public synchronized Long srem(String key, String... members) {
		// An empty members array gives 0 here, while Redis rejects SREM without members with a
		// wrong-number-of-arguments error.
		StrSet set = typed(key, StrSet.class, null);
		if (set == null) {
			return 0L;
		}
		long removed = 0;
		for (String member : members) {
			if (set.remove(member)) {
				removed++;
			}
		}
		dropIfEmpty(key, set);
		return removed;
	}

	@Override
	public synchronized Set<String> smembers(String key) {
		StrSet set = typed(key, StrSet.class, null);
		return set == null ? new LinkedHashSet<String>() : new LinkedHashSet<String>(set);
	}

	@Override
	public synchronized Long scard(String key) {
		StrSet set = typed(key, StrSet.class, null);
		return set == null ? 0L : (long) set.size();
	}

	@Override
	public synchronized Boolean sismember(String key, String member) {
		StrSet set = typed(key, StrSet.class, null);
		return set != null && set.contains(member);
	}

	@Override
	public synchronized String spop(String key) {
		Set<String> popped = spop(key, 1);
		return popped.isEmpty() ? null : popped.iterator().next();
	}

	@Override
	public synchronized Set<String> spop(String key, long count) {
		Set<String> popped = new LinkedHashSet<String>();
		StrSet set = typed(key, StrSet.class, null);
		if (set != null) {
			List<String> members = new ArrayList<String>(set);
			Collections.shuffle(members, random);
			popped.addAll(members.subList(0, (int) Math.min(count, members.size())));
			set.removeAll(popped);
			dropIfEmpty(key, set);
		}
		return popped;
	}

	@Override
	public synchronized String srandmember(String key) {
		List<String> some = srandmember(key, 1);
		return some.isEmpty() ? null : some.get(0);
	}

	/** A positive count gives distinct members, a negative one allows repeats (as in Redis). */
	@Override
	public synchronized List<String> srandmember(String key, int count) {
		List<String> picked = new ArrayList<String>();
		StrSet set = typed(key, StrSet.class, null);
		if (set == null) {
			return picked;
		}
		List<String> members = new ArrayList<String>(set);
		if (count >= 0) {
			Collections.shuffle(members, random);
			picked.addAll(members.subList(0, Math.min(count, members.size())));
		} else {
			for (int i = 0; i < -count; i++) {
				picked.add(members.get(random.nextInt(members.size())));
			}
		}
		return picked;
	}

	/** Sorts the members as numbers, as Redis SORT does without ALPHA. */
	@Override
	public synchronized List<String> sort(String key) {
		// Only a set key is sorted here. A list or sorted-set key throws the WRONGTYPE
		// IllegalStateException, while Redis SORT also sorts the elements of lists and sorted
		// sets.
		StrSet set = typed(key, StrSet.class, null);
		List<String> members = set == null ? new ArrayList<String>() : new ArrayList<String>(set);
		for (String member : members) {
			try {
				Double.parseDouble(member);
			} catch (NumberFormatException e) {
				throw new IllegalStateException("ERR One or more scores can't be converted into double");
			}
		}
		Collections.sort(members, new Comparator<String>() {
			@Override
			public int compare(String a, String b) {
				return Double.compare(Double.parseDouble(a), Double.parseDouble(b));
			}
		});
		return members;
	}
}
