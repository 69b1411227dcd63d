/*
 * Drives CrontabManipulation against a cmc service, registered before each test, that keeps
 * crontabs in a map by name. The service answers each action with a CrontabInNet: the action and
 * crontab on success, or FAILED with a message. The crontab helper builds crontabs through
 * createCrontab from a filled JavaDict. One crontab is followed through add, search, update,
 * update-and-add and delete, then the tests check how failures and unknown services are reported.
 */
package cn.com.drabevia.afa.jcomponent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import cn.com.drabevia.afa.cmc.core.ActionType;
import cn.com.drabevia.afa.cmc.core.crontab.Crontab;
import cn.com.drabevia.afa.cmc.crontab.connector.CrontabInNet;
import cn.com.drabevia.afa.svc.javaengine.TCResult;
import cn.com.drabevia.afa.svc.javaengine.context.JavaDict;
import cn.com.drabevia.afa.svc.javaengine.context.JavaList;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

public class CrontabManipulationTest {
	@Rule
	public final EngineRule env = new EngineRule();

	/**
	 * Filled only by the service handler; its size is checked at the end of the lifecycle test.
	 */
	private final Map<String, Crontab> crontabs = new ConcurrentHashMap<String, Crontab>();

	/** Plays the crontab manager (cmc) service: a table of crontabs by name. */
	@Before
	public void crontabManager() {
		env.service("cmc", msg -> {
			ActionType action = (ActionType) msg.getProperty("__crontab_action__");
			Crontab crontab = (Crontab) msg.getData();
			String name = crontab.getName();
			Object done;
			switch (action) {
			case ADD_CRONTAB:
				// Add succeeds only for a new name, update only for an existing one, and
				// update-and-add always. Delete answers with the removed crontab, and any other
				// action looks the name up.
				done = crontabs.putIfAbsent(name, crontab) == null ? crontab : null;
				break;
			case UPDATE_CRONTAB:
				done = crontabs.replace(name, crontab) != null ? crontab : null;
				break;
			case UPDATE_CRONTAB_AND_ADD:
				crontabs.put(name, crontab);
				done = crontab;
				break;
			case DELETE_CRONTAB:
				done = crontabs.remove(name);
				break;
			default:
				done = crontabs.get(name);
			}
			// A null outcome becomes a FAILED reply whose text joins the action and name, e.g.
			// UPDATE_CRONTAB failed for ghost.
			env.replyData(msg, done != null ? new CrontabInNet(action, done) : new CrontabInNet(ActionType.FAILED, action + " failed for " + name));
		});
	}

	/**
	 * Takes the built Crontab from the first output param of createCrontab. The asserts show
	 * TIMEOUT given as the string 30 becomes session timeout 30, USABLE 1 becomes usable and
	 * FAILOVER 0 becomes not failover.
	 */
	private static Crontab crontab(String name, String tc) {
		JavaDict dict = new JavaDict();
		dict.setItem(CrontabManipulation.MC, "app");
		dict.setItem(CrontabManipulation.TC, tc);
		dict.setItem(CrontabManipulation.MODE, 1);
		dict.setItem(CrontabManipulation.USABLE, 1);
		dict.setItem(CrontabManipulation.REQUESTDATA, "{}");
		dict.setItem(CrontabManipulation.TIMEOUT, "30");
		dict.setItem(CrontabManipulation.NAME, name);
		dict.setItem(CrontabManipulation.FAILOVER, 0);
		dict.setItem(CrontabManipulation.DELAYTIME, 5);
		dict.setItem(CrontabManipulation.CRONEXPRE, new JavaList(new Object[] { "0 0 * * * ?", "0 30 * * * ?" }));
		return (Crontab) CrontabManipulation.createCrontab(dict).getOutputParams().get(0);
	}

	@Test
	public void createAddSearchUpdateDelete() {
		Crontab nightly = crontab("nightly", "batch");
		assertTrue(nightly.isUsable());
		assertFalse(nightly.isFailover());
		assertEquals(30, nightly.getSessionTimeout());
		assertEquals(Arrays.asList("0 0 * * * ?", "0 30 * * * ?"), nightly.getCronExpressions());

		// The very instance the service stored and replied with comes back, not a copy.
		assertSame(nightly, CrontabManipulation.addCrontab("cmc", nightly).getOutputParams().get(0));
		assertSame(nightly, CrontabManipulation.searchCrontab("cmc", "nightly").getOutputParams().get(0));
		Crontab changed = crontab("nightly", "batch2");
		// Updating replaces nightly, so the next search shows tc batch2.
		assertEquals(1, CrontabManipulation.updateCrontab("cmc", changed).getStatus());
		assertEquals("batch2", ((Crontab) CrontabManipulation.searchCrontab("cmc", "nightly").getOutputParams().get(0)).getTc());
		assertEquals(1, CrontabManipulation.updateAndAddCrontab("cmc", crontab("hourly", "tick")).getStatus());
		assertEquals(1, CrontabManipulation.deleteCrontab("cmc", "nightly").getStatus());
		// hourly was added and nightly deleted, leaving one entry.
		assertEquals(1, crontabs.size());
	}

	@Test
	public void failedActionsAndUnknownService() {
		// ghost was never added, so the service's FAILED reply becomes ErrorCode.HANDLING with its
		// text as the error message.
		TCResult result = CrontabManipulation.updateCrontab("cmc", crontab("ghost", "t"));
		assertEquals(ErrorCode.HANDLING, result.getErrorCode());
		assertEquals("UPDATE_CRONTAB failed for ghost", result.getErrorMsg());
		// A service name with no registered handler gives ErrorCode.AGR.
		assertEquals(ErrorCode.AGR, CrontabManipulation.deleteCrontab("no-such-cmc", "ghost").getErrorCode());
	}
}
