/*
 * Drives EchoModule, an AbstractServiceContainer, against a real scoreboard. setUp points the
 * annotation scan at the test classes and parses XML for workgroup 7, whose lsr 2 holds echo
 * services 1 and 2. It then builds and initialises the scoreboard for that group and creates the
 * module from the lsr's config; tearDown destroys the module and clears the jar finder. The tests
 * cover the scan, the scoreboard states through each service control, refusals, and the logging of
 * a failed service destroy.
 */
package cn.com.drabevia.afa.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cn.com.drabevia.afa.core.annotation.AFAJarFinderHolder;
import cn.com.drabevia.afa.core.annotation.AnnotationUtils;
import cn.com.drabevia.afa.core.annotation.IJarFinder;
import cn.com.drabevia.afa.core.config.PlatformConfig;
import cn.com.drabevia.afa.core.config.annotation.ServiceConf;
import cn.com.drabevia.afa.core.config.loader.PlatformConfigLoader;
import cn.com.drabevia.afa.core.device.DeviceFactory;
import cn.com.drabevia.afa.core.device.VDService;
import cn.com.drabevia.afa.core.lifecycle.ILifecycleListener;
import cn.com.drabevia.afa.core.lifecycle.LifecycleException;
import cn.com.drabevia.afa.core.lifecycle.LifecycleState;
import cn.com.drabevia.afa.core.scoreboard.DeviceState;
import cn.com.drabevia.afa.core.scoreboard.IScoreboard;
import cn.com.drabevia.afa.core.scoreboard.SvmScoreboardFactory;
import commons.scannotation.ClasspathUrlFinder;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Behind the licence (the stand-in refuses, so one service per module is allowed): a module built
 * on AbstractServiceContainer with services parsed from platform.xml.
 */
public class ServiceContainerTest {

	private static final int GID = 7;
	/**
	 * Only service 1 sets packetType, which is read back as xml once it runs; service 2 exists to
	 * exceed the licensed count.
	 */
	private static final String XML = "<platform><workgroups><workgroup id=\"7\"><lsrs><lsr id=\"2\"><services>"
			+ "<service type=\"echo\" id=\"1\"><identifier>echo-1</identifier><packetType>xml</packetType></service>"
			+ "<service type=\"echo\" id=\"2\"><identifier>echo-2</identifier></service>"
			+ "</services></lsr></lsrs></workgroup></workgroups></platform>";

	private IScoreboard scoreboard;
	private EchoModule module;

	private static URL testClasses() {
		return ClasspathUrlFinder.findClassBase(EchoServiceConfig.class);
	}

	@Before
	public void setUp() throws Exception {
		// Installed before the XML is parsed; the start test later casts a service config to
		// EchoServiceConfig, the class annotated for lsr type echo under this URL.
		AFAJarFinderHolder.setJarFinder(new IJarFinder() {
			@Override
			public Set<URL> find() {
				return new HashSet<URL>(Collections.singleton(testClasses()));
			}
		});
		PlatformConfig platform = new PlatformConfigLoader(XML.getBytes(StandardCharsets.UTF_8)).load();
		scoreboard = new SvmScoreboardFactory().create();
		scoreboard.setHostGroup(DeviceFactory.getVDGroup(GID));
		scoreboard.init();
		// Picks the lsr with id 2 inside workgroup 7 of the XML.
		module = new EchoModule(GID, platform.getLsrConfig(GID, 2), scoreboard);
	}

	@After
	public void tearDown() throws Exception {
		// Some tests have already destroyed the module, so a repeated destroy must not throw.
		module.destroy();
		AFAJarFinderHolder.setJarFinder(null);
	}

	@Test
	public void annotationUtilsFindsServiceConfigClasses() {
		Set<String> found = AnnotationUtils.getAnnotatedClasses(ServiceConf.class.getName(), new URL[] { testClasses() });
		assertEquals(Collections.singleton(EchoServiceConfig.class.getName()), found);
	}

	@Test
	public void moduleRunsServicesAndScoreboardShowsEachState() throws Exception {
		// Service handles come from the module's virtual device and a sid, and they stay usable
		// across the stop and restart below.
		VDService one = DeviceFactory.getVDService(module.getVDModule(), 1);
		VDService two = DeviceFactory.getVDService(module.getVDModule(), 2);

		module.start();
		assertEquals(DeviceState.Running, scoreboard.getDeviceState(module.getVDModule()));
		assertEquals(DeviceState.Running, scoreboard.getDeviceState(one));
		assertEquals("xml", ((EchoServiceConfig) module.getService(one).getConfig()).getPacketType());
		assertSame(one, scoreboard.getVDService("echo-1"));
		// sid 2 is above the licensed one service per module
		assertNull(module.getService(two));

		module.suspendService(one);
		assertEquals(DeviceState.Suspended, scoreboard.getDeviceState(one));
		module.resumeService(one);
		assertEquals(DeviceState.Running, scoreboard.getDeviceState(one));

		module.stopService(one);
		assertEquals(DeviceState.Stopped, scoreboard.getDeviceState(one));
		// A stopped service is dropped from the module, so getService returns null until
		// startService builds it again.
		assertNull(module.getService(one));
		module.startService(one);
		assertEquals(DeviceState.Running, scoreboard.getDeviceState(one));

		module.destroy();
		assertEquals(DeviceState.Stopped, scoreboard.getDeviceState(module.getVDModule()));
		assertEquals(DeviceState.Stopped, scoreboard.getDeviceState(one));
	}

	@Test
	public void controlsRefuseServicesInTheWrongState() throws Exception {
		VDService one = DeviceFactory.getVDService(module.getVDModule(), 1);
		module.start();
		expectRefusal(() -> module.resumeService(one), "not 'Suspended'");
		expectRefusal(() -> module.startService(one), "not 'Stopped'");
		// the lifecycle itself names the component and its state
		expectRefusal(() -> module.getService(one).resume(), "([RESUMING]) for component [EchoService[sid=1]] in state [STARTED]");
		module.suspendService(one);
		expectRefusal(() -> module.suspendService(one), "not 'Running'");
		expectRefusal(() -> module.stopService(one), "not 'Running'");
		expectRefusal(() -> module.startService(DeviceFactory.getVDService(module.getVDModule(), 2)), "licensed limit");
	}

	@Test
	public void aFailedServiceDestroyIsLoggedWithItsStackTrace() throws Exception {
		AbstractAdapterModule<EchoService> adapter = new AbstractAdapterModule<EchoService>(GID, module.config, scoreboard) {
			@Override
			protected ModuleType getModuleType() {
				return ModuleType.OUT;
			}

			@Override
			protected void initInternal() {
				initServices();
			}

			@Override
			protected void destroyInternal() {
				destroyServices();
			}
		};
		module.init();
		adapter.init();
		// Throws only on the DESTROYING event, so the failure arises inside each container's
		// service teardown.
		ILifecycleListener failing = event -> {
			if (event.getState() == LifecycleState.DESTROYING) {
				throw new IllegalStateException("destroy failed");
			}
		};
		module.getService(DeviceFactory.getVDService(module.getVDModule(), 1)).addLifecycleListener(failing);
		adapter.getService(DeviceFactory.getVDService(adapter.getVDModule(), 1)).addLifecycleListener(failing);

		// The expected log lines are read from System.err, so it is redirected to an autoflushing
		// buffer and restored in finally even if a destroy throws.
		PrintStream err = System.err;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		System.setErr(new PrintStream(log, true));
		try {
			module.destroy();
			adapter.destroy();
		} finally {
			System.setErr(err);
		}
		// Each container must log the message under its own short class name, followed on the next
		// line by the exception's class and message, which shows the stack trace was included;
		// neither destroy may throw.
		String trace = System.lineSeparator() + "java.lang.IllegalStateException: destroy failed";
		assertTrue(log.toString(), log.toString().contains("AbstractServiceContainer - destroy failed" + trace));
		assertTrue(log.toString(), log.toString().contains("AbstractAdapterModule - destroy failed" + trace));
	}

	/**
	 * Like Runnable but allowed to throw checked exceptions, so the lambdas can call the lifecycle
	 * controls directly.
	 */
	private interface Call {
		void run() throws Exception;
	}

	/**
	 * Passes only on a LifecycleException whose message contains the text. The AssertionError from
	 * fail and any other exception are not caught, so they fail the test.
	 */
	private static void expectRefusal(Call call, String message) throws Exception {
		try {
			call.run();
			fail("LifecycleException expected");
		} catch (LifecycleException e) {
			assertTrue(e.getMessage(), e.getMessage().contains(message));
		}
	}
}
