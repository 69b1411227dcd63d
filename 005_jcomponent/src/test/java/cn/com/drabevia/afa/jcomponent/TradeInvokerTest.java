/*
 * Tests TradeInvoker and TradeResponseSender on a JavaEngine where three P001 trade codes share
 * the Trades script and two bus services act as outbound channels, one answering and one silent.
 * Each test runs inside trade P000/T000, entered before it and exited after it. Invocations return
 * a future in their first output param, which dataOf waits on, while trades that only record their
 * data are observed through the RECORDED queue.
 */
package cn.com.drabevia.afa.jcomponent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import cn.com.drabevia.afa.bus.LocalMessageBus;
import cn.com.drabevia.afa.svc.javaengine.EndNode;
import cn.com.drabevia.afa.svc.javaengine.INode;
import cn.com.drabevia.afa.svc.javaengine.JScript;
import cn.com.drabevia.afa.svc.javaengine.JavaEngine;
import cn.com.drabevia.afa.svc.javaengine.TCResult;
import cn.com.drabevia.afa.svc.javaengine.context.JavaDict;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * TradeInvoker and TradeResponseSender.sendResponseByBus, called from trade P000/T000 of the engine
 * stand-in, which runs the invoked trades deployed below.
 */
public class TradeInvokerTest {
	/**
	 * Filled by the default branch on the invoked trade's thread, so tests poll it with a timeout
	 * instead of reading it at once.
	 */
	private static final BlockingQueue<Object> RECORDED = new LinkedBlockingQueue<Object>();
	private static JavaEngine engine;

	/** The deployed trades, told apart by their codes. */
	public static class Trades extends JScript {
		public Trades(JavaDict req, JavaDict rsp) {
			super(req, rsp);
		}

		@Override
		public INode execute() {
			Object data = __REQ__.get("__RCVPCK__");
			// T001 echoes its data, T003 replies early over the bus before setting a late reply,
			// T010 queues T009 to run after it ends, and any other code, here T009, records its
			// data.
			switch (__REQ__.getStringItem("__TC__")) {
			case "T001":
				__RSP__.setItem("__SNDPCK__", "echo:" + data);
				return EndNode.NORMAL_END;
			case "T003":
				// testSendResponseByBus expects early:x, so this bus reply reaches the caller
				// ahead of the late __SNDPCK__ set next.
				TCResult sent = TradeResponseSender.sendResponseByBus("early:" + data);
				__RSP__.setItem("__SNDPCK__", "late");
				return sent.getStatus() == 1 ? EndNode.NORMAL_END : EndNode.EXCEPTION_END;
			case "T010":
				return TradeInvoker.invokeOnCurTradeFinish("P001", "T009").getStatus() == 1 ? EndNode.NORMAL_END : EndNode.EXCEPTION_END;
			default:
				RECORDED.add(data);
				return EndNode.NORMAL_END;
			}
		}
	}

	@BeforeClass
	public static void startEngine() {
		engine = new JavaEngine(12);
		for (String tc : new String[] { "T001", "T003", "T009" }) {
			engine.deploy("P001", tc, Trades.class);
		}
		final LocalMessageBus bus = engine.getSvc().getBus();
		// the outbound channel to another platform, which runs trade TC there
		engine.getSvc().registerService("remoteAfa", message -> {
			Map<?, ?> data = (Map<?, ?>) message.getData();
			bus.reply(message, "remote " + data.get("TC") + ":" + data.get("RequestData"));
		});
		// Never replies, so any future waiting on this channel runs into its timeout.
		engine.getSvc().registerService("silentAfa", message -> {
		});
	}

	@AfterClass
	public static void stopEngine() {
		engine.shutdown();
	}

	@Before
	public void enterTrade() {
		engine.enter("P000", "T000");
	}

	@After
	public void exitTrade() {
		engine.exit();
	}

	/**
	 * Asserts the invocation succeeded, waits up to 5 on the future in its first output param,
	 * asserts that too succeeded and returns the trade's reply data.
	 */
	private static Object dataOf(TCResult invoked) {
		assertEquals(invoked.getErrorMsg(), 1, invoked.getStatus());
		TCResult data = TradeInvoker.getDataFromFuture(invoked.getOutputParams().get(0), 5);
		assertEquals(data.getErrorMsg(), 1, data.getStatus());
		return data.getOutputParams().get(0);
	}

	@Test
	public void testSyncLocalInvokeAndPolling() {
		TCResult invoked = TradeInvoker.syncInvokePubTrade("P001", "T001", "hi", 5, null);
		assertEquals("echo:hi", dataOf(invoked));
		assertEquals(true, TradeInvoker.isFutureDone(invoked.getOutputParams().get(0)).getOutputParams().get(0));
		assertEquals("ERR_DATAFORM", TradeInvoker.isFutureDone("no future").getErrorCode());
		assertEquals("ERR_AGR", TradeInvoker.syncInvokePubTrade("", "T001", "hi", 5, null).getErrorCode());
	}

	@Test
	public void testAsyncLocalInvokeWithoutResponse() throws Exception {
		TCResult invoked = TradeInvoker.asyncInvokePubTrade("P001", "T009", "fire", 5, false, null);
		assertEquals(1, invoked.getStatus());
		// Without a response requested no future is returned, but the trade still runs and records
		// fire.
		assertNull(invoked.getOutputParams().get(0));
		assertEquals("fire", RECORDED.poll(5, TimeUnit.SECONDS));
	}

	@Test
	public void testRemoteInvokeThroughOutService() {
		// P777 is not deployed here, so the request goes out through remoteAfa, which answers
		// remote TC:RequestData.
		assertEquals("remote T777:x", dataOf(TradeInvoker.asyncInvokePubTrade("P777", "T777", "x", 5, true, "remoteAfa")));
		// deployed here, so it stays local although a channel is named
		assertEquals("echo:y", dataOf(TradeInvoker.syncInvokePubTrade("P001", "T001", "y", 5, "remoteAfa")));
		// A channel name with no registered service fails with ERR_HANDLING.
		assertEquals("ERR_HANDLING", TradeInvoker.syncInvokePubTrade("P777", "T777", "x", 5, "noSuchChannel").getErrorCode());
	}

	@Test
	public void testWaitingLongerThanGivenTimesOut() {
		TCResult invoked = TradeInvoker.syncInvokePubTrade("P778", "T778", "x", 5, "silentAfa");
		// Waiting 1 on a channel that never answers ends with ERR_TOUT.
		TCResult data = TradeInvoker.getDataFromFuture(invoked.getOutputParams().get(0), 1);
		assertEquals("ERR_TOUT", data.getErrorCode());
	}

	@Test
	public void testInvokeOnCurTradeFinish() throws Exception {
		JavaDict req = engine.createReqDict("P001", "T010", "after");
		// Runs T010 as a trade of its own so that its end triggers T009; req is kept to check the
		// __ASYNC__ flag afterwards.
		INode end = engine.start("P001", "T010", new Trades(req, new JavaDict())).get(5, TimeUnit.SECONDS);
		assertEquals(EndNode.NORMAL_END, end);
		assertEquals(true, req.get("__ASYNC__"));
		// T009 is invoked with no data argument yet records after, so the finishing trade's
		// request data is passed on.
		assertEquals("after", RECORDED.poll(5, TimeUnit.SECONDS));
	}

	@Test
	public void testSendResponseByBus() {
		assertEquals("early:x", dataOf(TradeInvoker.syncInvokePubTrade("P001", "T003", "x", 5, null)));
	}
}
