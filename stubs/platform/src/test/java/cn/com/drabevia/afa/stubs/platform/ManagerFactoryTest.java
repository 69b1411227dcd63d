package cn.com.drabevia.afa.stubs.platform;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cn.com.drabevia.afa.core.ModuleType;
import cn.com.drabevia.afa.core.device.DeviceFactory;
import cn.com.drabevia.afa.core.device.VDModule;
import cn.com.drabevia.afa.core.scoreboard.DeviceState;
import cn.com.drabevia.afa.core.scoreboard.score.GroupScore;
import cn.com.drabevia.afa.core.statistics.GroupStat;
import cn.com.drabevia.afa.omi.IOperationsManager;
import cn.com.drabevia.afa.omi.ManagerFactory;
import cn.com.drabevia.afa.omi.OmiException;

import io.netty.channel.Channel;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.lang.reflect.UndeclaredThrowableException;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** ManagerFactory against the engine stand-in's OMI port. */
public class ManagerFactoryTest {

	@Test
	public void createUseAndDestroyManager() throws Exception {
		int port = TestPlatform.freePort();
		File config = TestPlatform.writeConfig(port);
		EngineStandIn engine = new EngineStandIn();
		engine.start();
		IOperationsManager om = ManagerFactory.createManager("127.0.0.1", port);
		try {
			assertArrayEquals(Files.readAllBytes(config.toPath()), om.getConfigFile().getConfigContents());
			List<GroupScore> scores = om.getGroupScores();
			assertTrue(scores.size() >= 1);
			GroupStat stat = om.getGroupStat(1);
			assertEquals(1, stat.getGid());
			assertEquals(DeviceFactory.getVDModule(1, 1, ModuleType.SVC).toString(), stat.getSvcStats().get(0).getVdModule().toString());
			assertEquals(2, om.getGroupStats().get(0).getSvcStats().size());

			VDModule module = DeviceFactory.getVDModule(1, 2, ModuleType.SVC);
			om.startDevice(module);
			om.suspendDevice(module);
			assertEquals(DeviceState.Suspended, om.getDeviceState(module));
			om.resumeDevice(module);
			assertEquals(DeviceState.Running, om.getModuleScore(module).getState());

			// A remote OmiException reaches the caller as it was thrown.
			try {
				om.getGroupStat(99);
				fail();
			} catch (OmiException e) {
				assertEquals("No workgroup with gid 99", e.getMessage());
			}
		} finally {
			ManagerFactory.destroyManager(om);
		}

		// A transport failure (engine gone) is not declared by the interface: it still arrives as
		// OmiException, carrying the transport error itself.
		om = ManagerFactory.createManager("127.0.0.1", port);
		engine.destroy();
		// The call must not be written before the client has seen the connection close.
		Channel channel = (Channel) field(((Object[]) field(field(Proxy.getInvocationHandler(
				field(Proxy.getInvocationHandler(om), "operationsManager")), "invoker"), "connections"))[0], "channel");
		channel.closeFuture().await(10, TimeUnit.SECONDS);
		try {
			om.getInstancePath();
			fail();
		} catch (OmiException e) {
			assertNotNull(e.getCause());
			assertFalse(e.getCause() instanceof UndeclaredThrowableException);
		} finally {
			ManagerFactory.destroyManager(om);
		}
	}

	private static Object field(Object owner, String name) throws Exception {
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	@Test
	public void createManagerWithNothingListeningGivesOmiException() throws Exception {
		try {
			ManagerFactory.createManager("127.0.0.1", TestPlatform.freePort());
			fail();
		} catch (OmiException e) {
			assertTrue(e.getMessage() != null);
		}
	}
}
