/*
 * Tests the file-backed scoreboard from ShmScoreboardFactory. Each test writes through the
 * IScoreboard API and then reads a group's block straight from the file named by the
 * scoreboard.file property, the way another process would, to check that the file matches memory.
 * The class-level setup deletes any old file, creates the scoreboard, assigns host group 5 and
 * calls init(); teardown destroys it and deletes the file. Both tests share this one scoreboard
 * instance.
 */
package cn.com.drabevia.afa.core.scoreboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import cn.com.drabevia.afa.core.ModuleType;
import cn.com.drabevia.afa.core.device.DeviceFactory;
import cn.com.drabevia.afa.core.device.VDModule;
import cn.com.drabevia.afa.core.device.VDService;
import cn.com.drabevia.afa.core.scoreboard.score.GroupScore;
import cn.com.drabevia.afa.core.scoreboard.score.ServiceScore;
import cn.com.drabevia.afa.core.serialization.SerializationUtils;

import java.io.File;
import java.io.RandomAccessFile;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs with -Dscoreboard.file (set by the module's surefire configuration).
 */
public class ShmScoreboardTest {

	/**
	 * The host group. Group 6 in the second test is a different group held in the same file.
	 */
	private static final int GID = 5;
	private static IScoreboard scoreboard;

	@BeforeClass
	public static void init() throws Exception {
		// Removes any file left by an earlier run so the scoreboard starts from an empty file.
		new File(System.getProperty("scoreboard.file")).delete();
		scoreboard = new ShmScoreboardFactory().create();
		// The host group is assigned before init() is called.
		scoreboard.setHostGroup(DeviceFactory.getVDGroup(GID));
		scoreboard.init();
	}

	@AfterClass
	public static void destroy() throws Exception {
		scoreboard.destroy();
		new File(System.getProperty("scoreboard.file")).delete();
	}

	/** The group's block as another process reads it from the file. */
	private static GroupScore readBlockFromFile(int gid) throws Exception {
		try (RandomAccessFile file = new RandomAccessFile(System.getProperty("scoreboard.file"), "r")) {
			// Seeks using the layout this reader assumes: a 1024-byte header, one 4096-byte block
			// per group id, 8 bytes skipped, then a 4-byte length. For gid 5 that is 1024 + 20480
			// + 8 = 21512.
			file.seek(1024 + gid * 4096 + 8);
			byte[] data = new byte[file.readInt()];
			file.readFully(data);
			// The bytes after the length are a serialized GroupScore.
			return SerializationUtils.deserialize(data);
		}
	}

	@Test
	public void keepsStatesIdentifiersAndScoresInTheFile() throws Exception {
		VDModule module = DeviceFactory.getVDModule(GID, 2, ModuleType.LSR);
		VDService service = DeviceFactory.getVDService(module, 1);
		scoreboard.updateDeviceState(module, DeviceState.Running);
		scoreboard.updateDeviceState(service, DeviceState.Suspended);
		scoreboard.saveServiceIdentifier(service, "shm-svc");

		assertEquals(DeviceState.Suspended, scoreboard.getDeviceState(service));
		// The lookup by identifier returns the same VDService instance that was saved.
		assertSame(service, scoreboard.getVDService("shm-svc"));
		assertEquals(1, scoreboard.getServiceScores(module).size());
		assertTrue(scoreboard.getGroupScore(GID).getPid() > 0);

		// Reads the file on its own, so the asserts below check what was written to disk, not the
		// in-memory copy.
		GroupScore onDisk = readBlockFromFile(GID);
		assertEquals(DeviceState.Running, onDisk.getModuleScore(module).getState());
		assertEquals("shm-svc", onDisk.getModuleScore(module).getServiceScore(service).getIdentifier());
	}

	@Test
	public void afterAnOversizeWriteMemoryAndFileAgreeAndLaterWritesWork() throws Exception {
		VDModule module = DeviceFactory.getVDModule(6, 1, ModuleType.OUT);
		ScoreboardException overflow = null;
		// Long identifiers make the serialized group grow with each service; the loop stops at the
		// first ScoreboardException or after 128 services.
		for (int sid = 1; sid <= 128 && overflow == null; sid++) {
			VDService service = DeviceFactory.getVDService(module, sid);
			try {
				scoreboard.getServiceScore(service);
				scoreboard.saveServiceIdentifier(service, "a-rather-long-service-identifier-" + sid);
			} catch (ScoreboardException e) {
				overflow = e;
			}
		}
		assertEquals("Record number reach max", overflow.getMessage());

		GroupScore onDisk = readBlockFromFile(6);
		// After the rejected write, memory and file list the same services with the same
		// identifiers.
		assertEquals(onDisk.getModuleScore(module).getServiceScores().size(), scoreboard.getServiceScores(module).size());
		for (ServiceScore score : scoreboard.getServiceScores(module)) {
			assertEquals(onDisk.getModuleScore(module).getServiceScore(score.getVdService()).getIdentifier(), score.getIdentifier());
		}

		// A write after the failure must still succeed and reach the file.
		scoreboard.updateDeviceState(module, DeviceState.Stopping);
		assertEquals(DeviceState.Stopping, readBlockFromFile(6).getModuleScore(module).getState());
	}
}
