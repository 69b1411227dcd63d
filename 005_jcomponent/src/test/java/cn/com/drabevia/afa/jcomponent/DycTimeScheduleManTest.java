/*
 * Drives DycTimeScheduleMan's static task operations against a fake scheduler service named
 * dycSched, registered on the engine's bus. The fake keeps tasks in the static TASKS map and acts
 * on each message by its action type: 4 adds, 6 searches, 7 changes the cron list, 5 deletes the
 * listed tasks, 9 resumes them and any other type suspends them. Each test runs inside trade
 * P001/T001, which is entered before it and left after it, and the results are read from TCResult
 * status and error codes.
 */
package cn.com.drabevia.afa.jcomponent;

import static org.junit.Assert.assertEquals;

import cn.com.drabevia.afa.bus.LocalMessageBus;
import cn.com.drabevia.afa.bus.message.DycScheduleMessage;
import cn.com.drabevia.afa.svc.javaengine.JavaEngine;
import cn.com.drabevia.afa.svc.javaengine.TCResult;
import cn.com.drabevia.afa.svc.javaengine.context.JavaList;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * DycTimeScheduleMan against a dynamic scheduler service on the engine stand-in's bus that keeps its
 * tasks in a map and answers adds, searches and cron changes.
 */
public class DycTimeScheduleManTest {
	/**
	 * Keyed by task name; the search reply is built from the stored message itself, so cron and
	 * usable changes show up in later searches.
	 */
	private static final Map<String, DycScheduleMessage> TASKS = new ConcurrentHashMap<String, DycScheduleMessage>();
	private static JavaEngine engine;

	@BeforeClass
	public static void startEngine() {
		engine = new JavaEngine(16);
		final LocalMessageBus bus = engine.getSvc().getBus();
		// Types 4, 6 and 7 reply on the bus; the task-list branch sends no reply.
		engine.getSvc().registerService("dycSched", message -> {
			DycScheduleMessage order = (DycScheduleMessage) message;
			switch (order.getActiontype()) {
			case 4:
				TASKS.put(order.getTaskName(), order);
				bus.reply(order, null);
				break;
			case 6:
				DycScheduleMessage task = TASKS.get(order.getTaskName());
				if (task == null) {
					// Searching for a task that is not there throws here, which the client reports
					// as ERR_HANDLING, as the last search of the lifecycle test shows.
					throw new IllegalArgumentException("no task " + order.getTaskName());
				}
				bus.reply(order, task.getTaskName() + " " + task.getMc() + "/" + task.getTc() + " " + task.getCronExpressions() + (task.isUsable() ? " on" : " off"));
				break;
			case 7:
				TASKS.get(order.getTaskName()).setCronExpressions(order.getCronExpressions());
				bus.reply(order, null);
				break;
			default:
				// The list holds every task name in the order, so one message can act on several
				// tasks.
				for (Object name : (JavaList) order.getProperty("taskNames")) {
					if (order.getActiontype() == 5) {
						TASKS.remove(name);
					} else {
						// Type 9 resumes (usable = true); any other type that reaches here
						// suspends.
						TASKS.get(name).setUsable(order.getActiontype() == 9);
					}
				}
			}
		});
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

	private static String search(String name) {
		TCResult found = DycTimeScheduleMan.searchTask("dycSched", name);
		// Status 1 means success, and the reply text is the first output parameter; otherwise the
		// error code is returned so tests can compare it as a string.
		return found.getStatus() == 1 ? (String) found.getOutputParams().get(0) : found.getErrorCode();
	}

	@Test
	public void testTaskLifecycle() {
		JavaList names = new JavaList(new Object[] { "t1" });
		assertEquals(1, DycTimeScheduleMan.addTask("dycSched", "t1", "nightly", new JavaList(new Object[] { "0 0 1 * * ?" }), "P001", "T002", "{}", 60000, 0, true).getStatus());
		assertEquals("t1 P001/T002 [0 0 1 * * ?] on", search("t1"));
		// The new cron list replaces the single one given at add time, as the next search shows.
		assertEquals(1, DycTimeScheduleMan.modifyTaskCron("dycSched", new JavaList(new Object[] { "0 30 2 * * ?", "0 0 12 * * ?" }), "t1").getStatus());
		assertEquals(1, DycTimeScheduleMan.suspendTasks("dycSched", names).getStatus());
		assertEquals("t1 P001/T002 [0 30 2 * * ?, 0 0 12 * * ?] off", search("t1"));
		assertEquals(1, DycTimeScheduleMan.resumeTasks("dycSched", names).getStatus());
		assertEquals("t1 P001/T002 [0 30 2 * * ?, 0 0 12 * * ?] on", search("t1"));
		assertEquals(1, DycTimeScheduleMan.deleteTask("dycSched", names).getStatus());
		assertEquals("ERR_HANDLING", search("t1"));
	}

	@Test
	public void testRejectedOrders() {
		// An unknown service name and an empty task list are both rejected as ERR_PARAM.
		assertEquals("ERR_PARAM", DycTimeScheduleMan.searchTask("noSched", "t1").getErrorCode());
		assertEquals("ERR_PARAM", DycTimeScheduleMan.suspendTasks("dycSched", new JavaList()).getErrorCode());
	}
}
