/*
 * Tests GlobalErrorHolder, ParamMemorizer and DBConnProvider inside trade P001/T001 of one
 * JavaEngine, entered before each test and left after it. A last test uses reflection to check
 * that, on each listed component class, every public method marked with @InParams declares one
 * Param per parameter, in the same order and with a type the parameter accepts.
 */
package cn.com.drabevia.afa.jcomponent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.com.drabevia.afa.svc.holder.EnvContextHolder;
import cn.com.drabevia.afa.svc.javaengine.JavaEngine;
import cn.com.drabevia.afa.svc.javaengine.context.JavaDict;
import cn.com.drabevia.afa.svc.javaengine.holder.JavaConnsHolder;

import galaxy.ide.tech.cpt.InParams;
import galaxy.ide.tech.cpt.Param;

import java.lang.reflect.Method;
import java.sql.Connection;

import org.h2.jdbcx.JdbcDataSource;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * GlobalErrorHolder, ParamMemorizer and DBConnProvider inside a trade context of the engine stand-in,
 * and the component annotations the IDE reads.
 */
public class PlatformComponentsTest {
	private static JavaEngine engine;

	@BeforeClass
	public static void startEngine() {
		engine = new JavaEngine(14);
	}

	@AfterClass
	public static void stopEngine() {
		engine.shutdown();
	}

	@Before
	public void enterTrade() {
		engine.enter("P001", "T001");
	}

	@After
	public void exitTrade() {
		engine.exit();
	}

	@Test
	public void testGlobalError() {
		// A null error code is rejected with ERR_AGR and nothing is stored.
		assertEquals("ERR_AGR", GlobalErrorHolder.setGlobalError("E", null, "磁盘满").getErrorCode());
		assertEquals(1, GlobalErrorHolder.setGlobalError("E", "E001", "磁盘满").getStatus());
		JavaDict dict = new JavaDict();
		// Copies the stored type, code and message into the dictionary under the three key names
		// given.
		assertEquals(1, GlobalErrorHolder.putGlobalErrorToDict(dict, "type", "code", "msg").getStatus());
		assertEquals("E", dict.get("type"));
		assertEquals("E001", dict.get("code"));
		assertEquals("磁盘满", dict.get("msg"));
	}

	@Test
	public void testParamMemorizer() {
		// Stores the parameter directly in the holder of the current trade context, which
		// ParamMemorizer then reads.
		EnvContextHolder.getHolder().getParamMemorize().putParam("SYS1", "rate", "0.35");
		assertEquals("0.35", ParamMemorizer.getParam("SYS1", "rate").getOutputParams().get(0));
		// A known system with an unknown key gives ERR_AGR; an unknown system gives ERR_PARAM.
		assertEquals("ERR_AGR", ParamMemorizer.getParam("SYS1", "limit").getErrorCode());
		assertEquals("ERR_PARAM", ParamMemorizer.getParam("SYS9", "rate").getErrorCode());
	}

	@Test
	public void testDBConnProvider() throws Exception {
		for (String pool : new String[] { JavaConnsHolder.DEFAULT_POOL, "report" }) {
			JdbcDataSource dataSource = new JdbcDataSource();
			// DB_CLOSE_DELAY=-1 keeps each in-memory H2 database alive after its last connection
			// closes, and the URL ends with the pool name so the asserts can tell the pools apart.
			dataSource.setURL("jdbc:h2:mem:" + pool + ";DB_CLOSE_DELAY=-1");
			JavaConnsHolder.getHolder().addPool(pool, dataSource);
		}
		// The no-argument getConnection draws from DEFAULT_POOL; try-with-resources closes both
		// connections.
		try (Connection conn = DBConnProvider.getConnection(); Connection report = DBConnProvider.getConnection("report")) {
			assertTrue(conn.getMetaData().getURL().endsWith(JavaConnsHolder.DEFAULT_POOL));
			assertTrue(report.getMetaData().getURL().endsWith("report"));
		}
	}

	/** The IDE calls a component with its @InParams in order, so they must match the parameters. */
	@Test
	public void testInParamsMatchParameters() {
		Class<?>[] groups = { AgentLsrServiceClient.class, WebSocketLsrServiceClient.class, DycTimeScheduleMan.class, GlobalErrorHolder.class,
				TradeInvoker.class, TradeResponseSender.class };
		for (Class<?> group : groups) {
			// getMethods returns public methods, inherited ones included, so annotated methods
			// from superclasses are checked too.
			for (Method method : group.getMethods()) {
				InParams in = method.getAnnotation(InParams.class);
				// Methods without @InParams are not components and are skipped.
				if (in == null) {
					continue;
				}
				Class<?>[] actual = method.getParameterTypes();
				String name = group.getSimpleName() + "." + method.getName();
				// The method name is the assertion text, so a count mismatch names the method.
				assertEquals(name, actual.length, in.param().length);
				for (int i = 0; i < actual.length; i++) {
					Param param = in.param()[i];
					// isAssignableFrom checks that a value of the declared Param type can be
					// passed to the real parameter at the same position.
					assertTrue(name + " takes no " + param.type().getSimpleName() + " " + param.name() + " at " + i, actual[i].isAssignableFrom(param.type()));
				}
			}
		}
	}
}
