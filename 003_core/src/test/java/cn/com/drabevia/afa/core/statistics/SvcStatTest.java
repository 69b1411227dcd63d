/*
 * Tests SvcStat, which collects per-trade statistics for one module and calls an aim listener when
 * a threshold is reached. Before each test, setUp writes a platform.xml with monitoring on and aim
 * at threshold 3, points platform.config.file at it, builds a SvcStat and registers a listener
 * that counts threshold calls. The tests cover keeping trades only once a monitor client exists,
 * separate backlogs per client, turning aim off through configChanged, counting concurrent first
 * trades, and the daily reset of the average on TradeStat.
 */
package cn.com.drabevia.afa.core.statistics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import cn.com.drabevia.afa.core.ModuleType;
import cn.com.drabevia.afa.core.device.DeviceFactory;
import cn.com.drabevia.afa.core.monitor.IAimListener;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SvcStatTest {

	/**
	 * Aim on, with a threshold of 3 trades.
	 */
	private static final String AIM = "<aimOptions><aimOpen>true</aimOpen><threshold>3</threshold></aimOptions>";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File config;
	private SvcStat stat;
	/**
	 * Counts reachThreshold calls; it is atomic because the listener may be called from worker
	 * threads.
	 */
	private final AtomicInteger aimCalls = new AtomicInteger();

	private void writeMonitor(String aimOptions) throws Exception {
		// An empty argument leaves aimOptions out of the monitor element, which the aim test uses
		// to switch aim off.
		String xml = "<platform><monitor open=\"true\"><serviceRecord>100</serviceRecord>" + aimOptions
				+ "</monitor></platform>";
		Files.write(config.toPath(), xml.getBytes(StandardCharsets.UTF_8));
	}

	@Before
	public void setUp() throws Exception {
		config = tmp.newFile("platform.xml");
		writeMonitor(AIM);
		// The property is set before SvcStat is built, so the monitor settings are read from this
		// temporary file.
		System.setProperty("platform.config.file", config.getPath());
		stat = new SvcStat(DeviceFactory.getVDModule(3, 1, ModuleType.SVC));
		stat.registAimListener(new IAimListener() {
			@Override
			public void reachThreshold() {
				aimCalls.incrementAndGet();
			}
		});
	}

	@After
	public void clearProperty() {
		System.clearProperty("platform.config.file");
	}

	@Test
	public void collectsTradesForMonitorClients() {
		stat.tradeExecuted(new OneTradeStat("M1", "T1", true, 10));
		// With no monitor client registered, the trade is dropped rather than stored.
		assertNull("nothing is kept before a monitor client comes", stat.getTradeStat("M1", "T1"));

		stat.setHasMonitorClient();
		stat.tradeExecuted(new OneTradeStat("M1", "T1", true, 10));
		stat.tradeExecuted(new OneTradeStat("M1", "T1", false, 5));
		stat.tradeExecuted(new OneTradeStat("M1", "T2", true, 30));

		TradeStat t1 = stat.getTradeStat("M1", "T1");
		assertEquals(2, t1.getExecutedCount());
		assertEquals(1, t1.getFailedCount());
		// The average is 10, not (10 + 5) / 2, so the failed trade's time does not enter it.
		assertEquals(10, t1.getAvgExecutedTime());
		assertEquals(2, stat.getTradeStats("M1").size());
		// Three trades were kept after the client arrived, against a threshold of 3, and the
		// listener ran once.
		assertEquals(1, aimCalls.get());
		// The store is drained by the call: the three kept trades come back, then a second call
		// finds none.
		assertEquals(3, stat.removeOnetradeStatStore().size());
		assertEquals(0, stat.removeOnetradeStatStore().size());
	}

	@Test
	public void everyMonitorClientGetsTheTradeStatistics() {
		stat.setHasMonitorClient();
		// Pulling once registers clients A, B and C, so each gets its own copy of later trades.
		stat.getTradeStatistics("A");
		stat.getTradeStatistics("B");
		stat.getTradeStatistics("C");
		stat.tradeExecuted(new OneTradeStat("M1", "T1", true, 10));

		List<TradeStat> forA = stat.getTradeStatistics("A");
		List<TradeStat> forB = stat.getTradeStatistics("B");
		assertEquals(1, forA.size());
		assertEquals(1, forB.size());
		stat.getTradeStatistics("A");
		// The list returned earlier is not emptied by a later pull for the same client.
		assertEquals("a later pull does not empty an earlier result", 1, forA.size());
		stat.interruptedMonitor("C");
		assertEquals("a client that left keeps no backlog", 0, stat.getTradeStatistics("C").size());
	}

	@Test
	public void removingAimOptionsTurnsAimOff() throws Exception {
		stat.setHasMonitorClient();
		// The rewritten file has no aimOptions; configChanged reloads it, so six trades, twice the
		// old threshold, raise no call.
		writeMonitor("");
		stat.configChanged();
		for (int i = 0; i < 6; i++) {
			stat.tradeExecuted(new OneTradeStat("M1", "T1", true, 1));
		}
		assertEquals(0, aimCalls.get());
	}

	@Test
	public void concurrentFirstTradesOfAKeyAreAllCounted() throws Exception {
		stat.setHasMonitorClient();
		final int threads = 4;
		final int rounds = 2000;
		// every round all threads hit a key nobody has used yet at the same moment
		final CyclicBarrier barrier = new CyclicBarrier(threads);
		Thread[] workers = new Thread[threads];
		for (int t = 0; t < threads; t++) {
			workers[t] = new Thread() {
				@Override
				public void run() {
					try {
						for (int round = 0; round < rounds; round++) {
							barrier.await();
							// Every thread records the same new key "T" + round at once, so a lost
							// first insert would show as a short total.
							stat.tradeExecuted(new OneTradeStat("M", "T" + round, true, 1));
						}
					} catch (Exception e) {
						// If the barrier breaks, the thread stops early and the total below comes
						// up short.
						return;
					}
				}
			};
			workers[t].start();
		}
		for (Thread worker : workers) {
			worker.join();
		}
		long total = 0;
		for (TradeStat tradeStat : stat.getTradeStatistics("A")) {
			total += tradeStat.getExecutedCount();
		}
		// 4 threads times 2000 rounds gives 8000 executions.
		assertEquals(threads * rounds, total);
	}

	@Test
	public void dayAverageResetsOnceADay() throws Exception {
		TradeStat tradeStat = new TradeStat("M1", "T1");
		// Moves the private currentDate two days into the past, so the first trade sees a new day
		// and resets the average.
		Field currentDate = TradeStat.class.getDeclaredField("currentDate");
		currentDate.setAccessible(true);
		currentDate.setLong(tradeStat, System.currentTimeMillis() - 2L * 24 * 60 * 60 * 1000);
		for (int i = 0; i < 1000; i++) {
			// 500 trades at 10 and 500 at 30 give 20000 / 1000 = 20.
			tradeStat.tradeExecuted(true, i < 500 ? 10 : 30);
		}
		assertEquals(20, tradeStat.getAvgExecutedTime());
	}
}
