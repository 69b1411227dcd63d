/*
 * Tests CacheOperationImpl's key-value, expiry, hash, counter, sorted-set, list and set calls
 * inside an EngineRule environment. Most calls come in three scopes: the default cache, a cache
 * named by the first argument, and a cache given by service and name. All three scopes are emptied
 * before each test. Failures surface as CacheOperationException, either wrapping a CacheException
 * or carrying its message.
 */
package cn.com.drabevia.afa.jcomponent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cn.com.drabevia.afa.dcm.CacheException;
import cn.com.drabevia.afa.jcomponent.CacheOperationImpl.CacheOperationException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

import edm.Customer;

public class CacheOperationImplTest {
	@Rule
	public final EngineRule env = new EngineRule();

	@Before
	public void emptyCaches() {
		// Empties every scope the tests write to, so no key survives from one test into the next.
		CacheOperationImpl.removeAll();
		CacheOperationImpl.removeAll("named");
		CacheOperationImpl.removeAll("srv", "named");
	}

	@Test
	public void keyValueInDefaultNamedAndServiceCaches() throws Exception {
		// The same key k holds a different value in the default cache, in cache named and in cache
		// named of service srv, and each read below returns only its own scope's value.
		CacheOperationImpl.putAndReplicate("k", new Customer("ann", 3));
		CacheOperationImpl.put("named", "k", "in named", false);
		CacheOperationImpl.putAsString("srv", "named", "k", "in srv");
		Customer c = (Customer) CacheOperationImpl.get("k");
		assertEquals("ann", c.getName());
		assertEquals(3, c.getLevel());
		assertEquals("in named", CacheOperationImpl.get("named", "k"));
		assertEquals("in srv", CacheOperationImpl.getAsString("srv", "named", "k"));

		Map<String, Object> batch = new HashMap<String, Object>();
		batch.put("a", new Customer("bob", 1));
		batch.put("b", "x");
		CacheOperationImpl.putAndReplicate("named", batch);
		// Only a and b are asserted; the result for the absent key none is not checked.
		Map<String, Object> got = CacheOperationImpl.multiGet("named", Arrays.asList("a", "b", "none"));
		assertEquals("bob", ((Customer) got.get("a")).getName());
		assertEquals("x", got.get("b"));
	}

	@Test
	public void nxXxWithExPx() throws Exception {
		// NX writes because n is absent, and XX below replaces it because it now exists. The PX 50
		// expiry has passed after the 120 ms sleep, so the read gives null.
		CacheOperationImpl.putAsString("n", "first", "NX", "EX", 60);
		assertEquals("first", CacheOperationImpl.getAsString("n"));
		CacheOperationImpl.put("n", new Customer("cy", 1), "XX", "PX", 50);
		assertEquals("cy", ((Customer) CacheOperationImpl.get("n")).getName());
		Thread.sleep(120);
		assertNull(CacheOperationImpl.get("n"));
		try {
			// An unknown mode such as NXX is reported as a CacheOperationException whose cause is
			// the CacheException.
			CacheOperationImpl.put("n", "v", "NXX", "EX", 1);
			fail();
		} catch (CacheOperationException e) {
			assertTrue(e.getCause() instanceof CacheException);
		}
	}

	@Test
	public void ttl() throws Exception {
		CacheOperationImpl.putAsString("named", "t", "v");
		// The key is still live under a 60-second expiry, while 40 ms set by pexpire has passed
		// after the 100 ms sleep.
		CacheOperationImpl.expire("named", "t", 60);
		assertFalse(CacheOperationImpl.isExpired("named", "t"));
		CacheOperationImpl.pexpire("named", "t", 40);
		Thread.sleep(100);
		assertTrue(CacheOperationImpl.isExpired("named", "t"));
	}

	@Test
	public void readCheckDelete() throws Exception {
		CacheOperationImpl.putAsString("srv", "named", "user:1", "a");
		CacheOperationImpl.putAsString("srv", "named", "user:2", "b");
		CacheOperationImpl.putAsString("srv", "named", "order:1", "c");
		// The pattern user:* matches both user keys but not order:1, and the test expects them in
		// this order.
		assertEquals(Arrays.asList("user:1", "user:2"), CacheOperationImpl.keys("srv", "named", "user:*"));
		assertTrue(CacheOperationImpl.remove("srv", "named", "user:1"));
		assertFalse(CacheOperationImpl.exists("srv", "named", "user:1"));
		assertTrue(CacheOperationImpl.removeAll("srv", "named"));
		assertTrue(CacheOperationImpl.getKeys("srv", "named").isEmpty());
	}

	@Test
	public void hash() throws Exception {
		CacheOperationImpl.hSet("h", "who", new Customer("dee", 2));
		CacheOperationImpl.hSetAsString("h", "n", "5");
		assertEquals("dee", ((Customer) CacheOperationImpl.hGet("h", "who")).getName());
		// n starts as the string 5: adding 2 gives 7, adding 0.5 gives 7.5, and the string form
		// then reads 7.5.
		assertEquals(7, CacheOperationImpl.hIncrBy("h", "n", 2));
		assertEquals(7.5, CacheOperationImpl.hIncrByFloat("h", "n", 0.5), 0);
		assertEquals("7.5", CacheOperationImpl.hGetAsString("h", "n"));
		// A field that does not exist yields null in its slot of the result.
		assertEquals(Arrays.asList("7.5", null), CacheOperationImpl.hmgetAsString("h", new String[] { "n", "none" }));
		assertEquals(2, CacheOperationImpl.hLen("h"));
		assertTrue(CacheOperationImpl.hDel("h", new String[] { "who" }));
		assertEquals(1, CacheOperationImpl.hgetAllAsString("h").size());
		CacheOperationImpl.putAsString("plain", "v");
		try {
			// A hash call on a key holding a plain string fails with a message containing
			// WRONGTYPE.
			CacheOperationImpl.hSet("plain", "f", "v");
			fail();
		} catch (CacheOperationException e) {
			assertTrue(e.getMessage().contains("WRONGTYPE"));
		}
	}

	@Test
	public void counters() throws Exception {
		// An absent counter counts from 0, so adding 5 gives 5 and adding 0.25 more gives 5.25.
		assertEquals(5, CacheOperationImpl.incrBy("srv", "named", "c", 5));
		assertEquals(5.25, CacheOperationImpl.incrByFloat("srv", "named", "c", 0.25), 0);
		CacheOperationImpl.putAsString("word", "abc");
		try {
			// Incrementing the non-numeric abc throws with a CacheException as cause.
			CacheOperationImpl.incrBy("word", 1);
			fail();
		} catch (CacheOperationException e) {
			assertTrue(e.getCause() instanceof CacheException);
		}
	}

	@Test
	public void sortedSet() {
		assertEquals(1, CacheOperationImpl.zadd("named", "z", 3, "c"));
		CacheOperationImpl.zadd("named", "z", 1, "a");
		CacheOperationImpl.zadd("named", "z", 2, "b");
		CacheOperationImpl.zadd("named", "z", 4, "d");
		// d goes from 4 to 5, so ascending score order is a 1, b 2, c 3, d 5.
		assertEquals(5.0, CacheOperationImpl.zincrby("named", "z", 1, "d"), 0);
		assertEquals(Arrays.asList("a", "b", "c", "d"), list(CacheOperationImpl.zrange("named", "z", 0, -1)));
		// Scores 3 down to 2, highest first: c then b.
		assertEquals(Arrays.asList("c", "b"), list(CacheOperationImpl.zrevrangeByScore("named", "z", 3, 2)));
		assertEquals(2.0, CacheOperationImpl.zscore("named", "z", "b"), 0);
		// Only a existed, so 1 is removed. Rank 0..0 then removes the lowest member left, b, and
		// scores 5..9 remove d, leaving c.
		assertEquals(1, CacheOperationImpl.zrem("named", "z", new String[] { "a", "none" }));
		assertEquals(1, CacheOperationImpl.zremrangeByRank("named", "z", 0, 0));
		assertEquals(1, CacheOperationImpl.zremrangeByScore("named", "z", 5, 9));
		assertEquals(Arrays.asList("c"), list(CacheOperationImpl.zrange("named", "z", 0, -1)));
	}

	@Test
	public void list() throws Exception {
		// rpush returns the new length 2, and lpush adds a then z at the head, giving z, a, b, c
		// and length 4.
		assertEquals(2, CacheOperationImpl.rpush("l", new String[] { "b", "c" }));
		assertEquals(4, CacheOperationImpl.lpush("l", new String[] { "a", "z" }));
		assertEquals(Arrays.asList("z", "a", "b", "c"), CacheOperationImpl.lrange("l", 0, -1));
		// Trimming to 1..-1 drops z, and the pops then take a from the head and c from the tail.
		// That leaves only b for brpop, which returns the key and then the value.
		assertEquals("OK", CacheOperationImpl.ltrim("l", 1, -1));
		assertEquals("a", CacheOperationImpl.lpop("l"));
		assertEquals("c", CacheOperationImpl.rpop("l"));
		assertEquals(Arrays.asList("l", "b"), CacheOperationImpl.brpop(1, "l"));

		final EngineRule outer = env;
		// The pusher enters its own trade on the engine before using the cache and exits it in
		// finally. It pushes after 100 ms, so blpop has to wait for it.
		Thread pusher = new Thread(() -> {
			outer.engine.enter(EngineRule.MC, "pusher");
			try {
				Thread.sleep(100);
				CacheOperationImpl.rpush("srv", "named", "q", new String[] { "job" });
			} catch (InterruptedException e) {
				// test ends
			} finally {
				outer.engine.exit();
			}
		});
		pusher.start();
		// blpop blocks up to 5 and returns the key followed by the popped value.
		assertEquals(Arrays.asList("q", "job"), CacheOperationImpl.blpop("srv", "named", 5, "q"));
		pusher.join();
	}

	@Test
	public void set() {
		// Three new members give 3; adding 9 again along with 2 counts only the new 2.
		assertEquals(Long.valueOf(3), CacheOperationImpl.sadd("srv", "named", "s", "10", "9", "100"));
		assertEquals(Long.valueOf(1), CacheOperationImpl.sadd("srv", "named", "s", Arrays.asList("9", "2")));
		// scard counts the members
		assertEquals(Long.valueOf(4), CacheOperationImpl.scard("srv", "named", "s"));
		// Sorted as numbers, 2, 9, 10, 100, rather than as text, where 10 and 100 would come
		// before 2.
		assertEquals(Arrays.asList("2", "9", "10", "100"), CacheOperationImpl.sort("srv", "named", "s"));
		assertTrue(CacheOperationImpl.sismember("srv", "named", "s", "9"));
		// Only 9 was a member, so 1 is removed and three members remain.
		assertEquals(Long.valueOf(1), CacheOperationImpl.srem("srv", "named", "s", "9", "none"));
		// Asking for 5 random members of a 3-member set yields the 3 distinct ones.
		assertEquals(3, new HashSet<String>(CacheOperationImpl.srandmember("srv", "named", "s", 5)).size());
		assertFalse(CacheOperationImpl.sismember("srv", "named", "s", CacheOperationImpl.spop("srv", "named", "s")));
		// One member was popped above, so asking for 5 returns the remaining 2.
		assertEquals(2, CacheOperationImpl.spop("srv", "named", "s", 5).size());
	}

	/**
	 * Copies the set in its iteration order, so the asserts check the order the sorted-set calls
	 * return.
	 */
	private static List<String> list(java.util.Set<String> set) {
		return Arrays.asList(set.toArray(new String[0]));
	}
}
