/*
 * Exercises TradeInvoker's local and remote invocation forms, their futures and
 * invokeOnCurTradeFinish. Local trades run Script in the engine. A service named remote plays the
 * channel to another platform: it records every message and replies only to those with a request
 * id. Its reply text is built from TC, RequestData and Timeout, so the assertions show exactly
 * what was sent.
 */
package cn.com.drabevia.afa.jcomponent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.com.drabevia.afa.bus.message.Message;
import cn.com.drabevia.afa.svc.javaengine.EndNode;
import cn.com.drabevia.afa.svc.javaengine.INode;
import cn.com.drabevia.afa.svc.javaengine.JScript;
import cn.com.drabevia.afa.svc.javaengine.TCResult;
import cn.com.drabevia.afa.svc.javaengine.context.JavaDict;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

public class TradeInvokerTest {
	@Rule
	public final EngineRule env = new EngineRule();

	/**
	 * Static because the engine, not the test, creates the Script that runs app/after, so only a
	 * class field can carry what it receives.
	 */
	static final BlockingQueue<Object> AFTER = new LinkedBlockingQueue<Object>();

	/**
	 * Trade app/echo answers with the data it received, app/fail ends on an exception, app/first
	 * asks for app/after once it is over, and app/after keeps what it received.
	 */
	public static class Script extends JScript {
		public Script(JavaDict req, JavaDict rsp) {
			super(req, rsp);
		}

		@Override
		public INode execute() {
			Object tc = __REQ__.get("__TC__");
			// Copying __RCVPCK__ into __SNDPCK__ makes each trade's response equal its request
			// data, which is what the futures yield.
			__RSP__.setItem("__SNDPCK__", __REQ__.get("__RCVPCK__"));
			if ("first".equals(tc)) {
				TradeInvoker.invokeOnCurTradeFinish(EngineRule.MC, "after");
			} else if ("after".equals(tc)) {
				AFTER.add(__REQ__.get("__RCVPCK__"));
			}
			return "fail".equals(tc) ? EndNode.EXCEPTION_END : EndNode.NORMAL_END;
		}
	}

	@Before
	public void deployAndPlayTheRemotePlatform() {
		// Only echo, fail and after are deployed; first is started directly, while elsewhere and
		// quiet exist only behind the remote channel.
		env.engine.deploy(EngineRule.MC, "echo", Script.class);
		env.engine.deploy(EngineRule.MC, "fail", Script.class);
		env.engine.deploy(EngineRule.MC, "after", Script.class);
		// plays the out channel to a remote AFA platform: it runs the trade there, or keeps quiet
		env.service("remote", msg -> {
			Map<?, ?> data = (Map<?, ?>) msg.getData();
			env.received.add(msg);
			// A null request id means the caller asked for no future, so nothing is sent back;
			// quiet stays silent to force timeouts.
			if (msg.getRequestId() != null && !"quiet".equals(data.get("TC"))) {
				env.replyData(msg, "remote " + data.get("TC") + ":" + data.get("RequestData") + ":" + data.get("Timeout"));
			}
		});
	}

	private static Object data(TCResult invoked) {
		// The first output of each invoke form is a future, and the first output of
		// getDataFromFuture is the trade's response.
		return TradeInvoker.getDataFromFuture(invoked.getOutputParams().get(0), 0).getOutputParams().get(0);
	}

	@Test
	public void localForms() {
		TCResult invoked = TradeInvoker.syncInvokePubTrade(EngineRule.MC, "echo", "hi", 5, null);
		assertEquals("hi", data(invoked));
		assertEquals(true, TradeInvoker.isFutureDone(invoked.getOutputParams().get(0)).getOutputParams().get(0));
		// With the flag false no future is returned, so the first output is null.
		assertNull(TradeInvoker.asyncInvokePubTrade(EngineRule.MC, "echo", "hi", 5, false, null).getOutputParams().get(0));

		JavaDict dict = new JavaDict();
		dict.setItem("A", 1);
		dict.setItem("__SYS__", 2);
		// With the last flag true, __SYS__ is dropped and __FLATTEN_REQ_WHEN_DICT__ is added,
		// leaving two entries.
		Map<?, ?> seen = (Map<?, ?>) data(TradeInvoker.syncInvokePubTradeWithFlatDict(EngineRule.MC, "echo", dict, 5, null, true));
		assertEquals(2, seen.size());
		assertEquals(1, seen.get("A"));
		assertEquals(true, seen.get("__FLATTEN_REQ_WHEN_DICT__"));
		// deployed here, so it stays local although a channel is named
		seen = (Map<?, ?>) data(TradeInvoker.asyncInvokePubTradeWithFlatDict(EngineRule.MC, "echo", dict, 5, true, "remote", false));
		assertEquals(2, seen.get("__SYS__"));
	}

	@Test
	public void remoteForms() {
		// The remote form uses the channel even for echo, which is deployed locally.
		assertEquals("remote echo:x:5", data(TradeInvoker.syncInvokeRemoteTrade(EngineRule.MC, "echo", "x", 5, "remote", false, true)));
		assertEquals("remote elsewhere:y:3", data(TradeInvoker.asyncInvokeRemoteTrade(EngineRule.MC, "elsewhere", "y", 3, true, "remote", false, false)));
		assertNull(TradeInvoker.asyncInvokeRemoteTrade(EngineRule.MC, "elsewhere", "z", 3, false, "remote", false, true).getOutputParams().get(0));
		// Three messages: the call that asked for no future was still sent, only not answered.
		assertEquals(3, env.received.size());
		assertEquals(ErrorCode.AGR, TradeInvoker.syncInvokeRemoteTrade(EngineRule.MC, "echo", "x", 5, null, false, true).getErrorCode());
		// elsewhere is not deployed here and the named channel does not exist, which gives
		// HANDLING, not AGR.
		assertEquals(ErrorCode.HANDLING, TradeInvoker.syncInvokePubTrade(EngineRule.MC, "elsewhere", "x", 5, "no-such-remote").getErrorCode());
	}

	@Test
	public void futureFailuresAndTimeouts() {
		Object failed = TradeInvoker.syncInvokePubTrade(EngineRule.MC, "fail", "x", 5, null).getOutputParams().get(0);
		assertEquals("ERR_HANDLING", TradeInvoker.getDataFromFuture(failed, 0).getErrorCode());
		Object quiet = TradeInvoker.syncInvokePubTrade(EngineRule.MC, "quiet", "x", 30, "remote").getOutputParams().get(0);
		// quiet never gets a reply, so waiting 1 times out and the future stays undone.
		assertEquals("ERR_TOUT", TradeInvoker.getDataFromFuture(quiet, 1).getErrorCode());
		assertEquals(false, TradeInvoker.isFutureDone(quiet).getOutputParams().get(0));
		assertEquals("ERR_DATAFORM", TradeInvoker.isFutureDone("not a future").getErrorCode());
	}

	@Test
	public void invokeOnCurTradeFinish() throws Exception {
		JavaDict req = env.engine.createReqDict(EngineRule.MC, "first", "payload");
		env.engine.start(EngineRule.MC, "first", new Script(req, new JavaDict()));
		// The follow-up trade runs after first ends and receives the same request data, payload.
		assertEquals("payload", AFTER.poll(5, TimeUnit.SECONDS));
		assertEquals(ErrorCode.AGR, TradeInvoker.invokeOnCurTradeFinish(EngineRule.MC, "").getErrorCode());
		assertTrue(AFTER.isEmpty());
	}
}
