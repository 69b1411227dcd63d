/*
 * Tests the scoreboard from SvmScoreboardFactory through the IScoreboard API alone, with no file
 * read back. One static instance, hosting group 20, is shared by all tests, so groups made by one
 * test stay visible to the others. It checks state, identifier and score bookkeeping, that a
 * serialized GroupScore keeps the DeviceFactory instances, and the caps of 16 modules per group,
 * 128 services per module and 256 groups.
 */
package cn.com.drabevia.afa.core.scoreboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cn.com.drabevia.afa.core.ModuleType;
import cn.com.drabevia.afa.core.device.DeviceFactory;
import cn.com.drabevia.afa.core.device.VDModule;
import cn.com.drabevia.afa.core.device.VDService;
import cn.com.drabevia.afa.core.scoreboard.score.GroupScore;
import cn.com.drabevia.afa.core.serialization.SerializationUtils;

import org.junit.BeforeClass;
import org.junit.Test;

public class SvmScoreboardTest {

	private static IScoreboard scoreboard;

	@BeforeClass
	public static void init() throws Exception {
		// The host group is assigned before init() is called.
		scoreboard = new SvmScoreboardFactory().create();
		scoreboard.setHostGroup(DeviceFactory.getVDGroup(20));
		scoreboard.init();
	}

	@Test
	public void keepsStatesIdentifiersAndScores() throws Exception {
		VDModule module = DeviceFactory.getVDModule(20, 4, ModuleType.OUT);
		VDService service = DeviceFactory.getVDService(module, 1);
		scoreboard.updateDeviceState(module, DeviceState.Running);
		scoreboard.updateDeviceState(service, DeviceState.Suspended);
		scoreboard.saveServiceIdentifier(service, "out-svc");

		assertEquals(DeviceState.Running, scoreboard.getDeviceState(module));
		assertEquals(DeviceState.Suspended, scoreboard.getDeviceState(service));
		// The hub of group 20 is never updated, so its state is reported as Unknown.
		assertEquals(DeviceState.Unknown, scoreboard.getDeviceState(DeviceFactory.getVDHub(20)));
		assertSame(service, scoreboard.getVDService("out-svc"));
		assertEquals("out-svc", scoreboard.getServiceScore(service).getIdentifier());
		assertEquals(1, scoreboard.getModuleScores(20).size());
		assertEquals(1, scoreboard.getServiceScores(module).size());
		assertTrue(scoreboard.getGroupScore(20).getPid() > 0);
	}

	@Test
	public void serializationRoundTripKeepsDeviceIdentity() throws Exception {
		VDModule module = DeviceFactory.getVDModule(20, 5, ModuleType.DCM);
		VDService service = DeviceFactory.getVDService(module, 2);
		scoreboard.updateDeviceState(service, DeviceState.Running);

		// assertSame below shows that deserializing resolves devices back to the instances
		// DeviceFactory hands out, not to new copies.
		GroupScore copy = SerializationUtils.deserialize(SerializationUtils.serialize(scoreboard.getGroupScore(20)));
		assertSame(DeviceFactory.getVDGroup(20), copy.getVdGroup());
		assertEquals(DeviceState.Running, copy.getModuleScore(module).getServiceScore(service).getState());
		assertSame(service, copy.getModuleScore(module).getServiceScore(service).getVdService());
	}

	@Test
	public void capsRefuseThe17thModuleThe129thServiceAndThe257thGroup() throws Exception {
		// Modules 1 to 16 of group 21 fill that group, so module 17 must be refused.
		for (int mid = 1; mid <= 16; mid++) {
			scoreboard.getModuleScore(DeviceFactory.getVDModule(21, mid, ModuleType.LSR));
		}
		expectCap(() -> scoreboard.getModuleScore(DeviceFactory.getVDModule(21, 17, ModuleType.LSR)));

		VDModule module = DeviceFactory.getVDModule(22, 1, ModuleType.LSR);
		// Services 1 to 128 fill module 1 of group 22, so service 129 must be refused.
		for (int sid = 1; sid <= 128; sid++) {
			scoreboard.getServiceScore(DeviceFactory.getVDService(module, sid));
		}
		expectCap(() -> scoreboard.getServiceScore(DeviceFactory.getVDService(module, 129)));

		// other tests in this JVM may already hold groups: fill up whatever is left
		int gid = 1000;
		while (scoreboard.getGroupScores().size() < 256) {
			// Starting at gid 1000 keeps clear of the groups the tests use; each call creates one
			// more group until there are 256.
			scoreboard.getGroupScore(gid++);
		}
		expectCap(() -> scoreboard.getGroupScore(5000));
	}

	/**
	 * Unlike Runnable, run() may throw checked exceptions, so the lambdas can call scoreboard
	 * methods directly.
	 */
	private interface Call {
		void run() throws Exception;
	}

	private static void expectCap(Call call) throws Exception {
		try {
			call.run();
			fail("ScoreboardException expected");
		} catch (ScoreboardException e) {
			// The exception's own message is passed as the assertion text, so a wrong message
			// shows up in the failure.
			assertTrue(e.getMessage(), e.getMessage().startsWith("AFA4J can only support up to"));
		}
	}
}
