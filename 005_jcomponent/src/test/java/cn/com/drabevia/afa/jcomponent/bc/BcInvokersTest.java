/*
 * Runs the bc invoker scripts as trade P000/T000 on a JavaEngine where P001/T001 upper-cases its
 * request data and P001/T002 always ends with EXCEPTION_END. Each invoker reads the target trade
 * or component from its builtin dict and reports back through that dict or the rsp dict. The tests
 * compare the end node the engine returns with the expected one.
 */
package cn.com.drabevia.afa.jcomponent.bc;

import static org.junit.Assert.assertEquals;

import cn.com.drabevia.afa.svc.javaengine.BCScript;
import cn.com.drabevia.afa.svc.javaengine.EndNode;
import cn.com.drabevia.afa.svc.javaengine.INode;
import cn.com.drabevia.afa.svc.javaengine.JScript;
import cn.com.drabevia.afa.svc.javaengine.JavaEngine;
import cn.com.drabevia.afa.svc.javaengine.context.JavaDict;
import cn.com.drabevia.afa.util.future.IFuture;

import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The bc invokers run as the script of trade P000/T000 by the engine stand-in, with the __BUILTIN__
 * items generated code gives them. Trade P001/T001 answers its data in upper case, P001/T002 fails.
 */
public class BcInvokersTest {
	private static JavaEngine engine;

	public static class Upper extends JScript {
		public Upper(JavaDict req, JavaDict rsp) {
			super(req, rsp);
		}

		@Override
		public INode execute() {
			__RSP__.setItem("__SNDPCK__", String.valueOf(__REQ__.get("__RCVPCK__")).toUpperCase());
			return EndNode.NORMAL_END;
		}
	}

	public static class Fail extends JScript {
		public Fail(JavaDict req, JavaDict rsp) {
			super(req, rsp);
		}

		@Override
		public INode execute() {
			return EndNode.EXCEPTION_END;
		}
	}

	@BeforeClass
	public static void startEngine() {
		engine = new JavaEngine(15);
		engine.deploy("P001", "T001", Upper.class);
		engine.deploy("P001", "T002", Fail.class);
	}

	@AfterClass
	public static void stopEngine() {
		engine.shutdown();
	}

	/**
	 * Fills mc P001, the given tc and requestData abc, then sets the rest as key/value pairs; keys
	 * must be Strings, and an odd count of items runs past the array.
	 */
	private static JavaDict builtin(String tc, Object... items) {
		JavaDict builtin = new JavaDict();
		builtin.setItem("mc", "P001");
		builtin.setItem("tc", tc);
		builtin.setItem("requestData", "abc");
		for (int i = 0; i < items.length; i += 2) {
			builtin.setItem((String) items[i], items[i + 1]);
		}
		return builtin;
	}

	/**
	 * Starts the script as trade P000/T000 and waits up to five seconds for the end node it
	 * returns.
	 */
	private static INode run(BCScript script) throws Exception {
		return engine.start("P000", "T000", script).get(5, TimeUnit.SECONDS);
	}

	@Test
	public void testSyncPubTradeInvoker() throws Exception {
		JavaDict builtin = builtin("T001", "timeoutInSecs", 5);
		assertEquals(EndNode.NORMAL_END, run(new SyncPubTradeInvoker(new JavaDict(), new JavaDict(), builtin)));
		// The sync invoker writes the trade's reply back into the same builtin dict: abc
		// upper-cased gives ABC.
		assertEquals("ABC", builtin.get("responseData"));
		// When the invoked trade ends with EXCEPTION_END, the invoker ends the same way.
		assertEquals(EndNode.EXCEPTION_END, run(new SyncPubTradeInvoker(new JavaDict(), new JavaDict(), builtin("T002", "timeoutInSecs", 5))));
	}

	@Test
	public void testAsyncPubTradeInvoker() throws Exception {
		JavaDict builtin = builtin("T001", "timeoutInSecs", 5, "hasResponse", true);
		assertEquals(EndNode.NORMAL_END, run(new AsyncPubTradeInvoker(new JavaDict(), new JavaDict(), builtin)));
		// With hasResponse true the invoker leaves an IFuture under future in the builtin dict,
		// which later resolves to the reply.
		assertEquals("ABC", ((IFuture) builtin.get("future")).get(5, TimeUnit.SECONDS));
	}

	@Test
	public void testSyncPrivTradeInvoker() throws Exception {
		// This invoker is given switchLogFile instead of timeoutInSecs.
		JavaDict builtin = builtin("T001", "switchLogFile", true);
		assertEquals(EndNode.NORMAL_END, run(new SyncPrivTradeInvoker(new JavaDict(), new JavaDict(), builtin)));
		assertEquals("ABC", builtin.get("responseData"));
		assertEquals(EndNode.EXCEPTION_END, run(new SyncPrivTradeInvoker(new JavaDict(), new JavaDict(), builtin("T002", "switchLogFile", false))));
	}

	@Test
	public void testBComponentInvoker() throws Exception {
		JavaDict req = new JavaDict();
		req.setItem("name", "afa");
		JavaDict rsp = new JavaDict();
		JavaDict builtin = new JavaDict();
		builtin.setItem("pkgName", "demo");
		builtin.setItem("bcName", "Hello");
		// The demo.Hello component turns req name afa into rsp greeting hello afa.
		assertEquals(EndNode.NORMAL_END, run(new BComponentInvoker(req, rsp, builtin)));
		assertEquals("hello afa", rsp.get("greeting"));
		// The same req, rsp and builtin are reused with only the component name changed, and an
		// unknown name ends with EXCEPTION_END.
		builtin.setItem("bcName", "Missing");
		assertEquals(EndNode.EXCEPTION_END, run(new BComponentInvoker(req, rsp, builtin)));
	}
}
