/*
 * Tests the platform and workgroup config loaders against the platform.xml on the test classpath
 * and against bad files written into a temporary folder. Every test points the loaders at a file
 * through the JVM-wide system property platform.config.file, and clearProperty removes it again
 * after each test. Each failure case goes through assertConfigException, which accepts only a
 * ConfigException from load(). The last test checks that the schema path is the config path with
 * its xml name swapped for platform.xsd.
 */
package cn.com.drabevia.afa.core.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cn.com.drabevia.afa.core.PathUtils;
import cn.com.drabevia.afa.core.config.loader.PlatformConfigLoader;
import cn.com.drabevia.afa.core.config.loader.PlatformEnviroment;
import cn.com.drabevia.afa.core.config.loader.WorkgroupConfigLoader;
import cn.com.drabevia.afa.core.config.loader.IConfigLoader;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConfigLoaderTest {

	/**
	 * Gives each test its own directory, deleted afterwards, to hold the broken or missing config
	 * files.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void clearProperty() {
		// The property is shared by the whole JVM, so clearing it keeps one test's config file
		// from reaching a later test.
		System.clearProperty("platform.config.file");
	}

	private static String shippedPlatformXml() throws Exception {
		// Going through toURI turns the classpath resource into a plain file path, with escaped
		// characters such as spaces decoded.
		return new File(ConfigLoaderTest.class.getResource("/platform.xml").toURI()).getPath();
	}

	@Test
	public void loadsPlatformAndWorkgroupFromShippedPlatformXml() throws Exception {
		System.setProperty("platform.config.file", shippedPlatformXml());

		PlatformConfig platform = new PlatformConfigLoader().load();
		assertEquals("afa-instance", platform.getInstanceName());
		assertEquals("1.0.0", platform.getVersion());
		assertEquals(100, platform.getMonitorConfig().getAimMonitorConfig().getThreshold());
		SvcConfig svc = platform.getSvcConfig(1);
		assertEquals(Arrays.asList(1, 2), svc.getSvcIds());
		assertEquals(16, svc.getThreadPoolConfig().getMaxSize());
		assertEquals(Arrays.asList("param"), svc.getParamMemorizeConfig().getParamSources());
		// the platform script path is moved in front of the svc's own
		assertEquals(Arrays.asList("${scriptRoot}/common", "${scriptRoot}/group1"), svc.getScriptPaths());
		assertTrue(platform.getLsrConfig(1, 1).getFlowControlConfig().isOnWhitelist("M1", "T7"));
		// The load also sets the instance name that the static PlatformEnviroment accessor
		// returns.
		assertEquals("afa-instance", PlatformEnviroment.getInstanceName());

		// The workgroup loader reads the same file named by the property and picks out group 1.
		WorkgroupConfig group = new WorkgroupConfigLoader(1).load();
		assertEquals(1, group.getId());
		assertEquals(1, group.getOutConfigs().get(0).getId());
	}

	@Test
	public void brokenDocumentMissingFileAndUnknownGroupGiveConfigException() throws Exception {
		System.setProperty("platform.config.file", shippedPlatformXml());
		// The shipped file has no workgroup 9, so this load must fail.
		assertConfigException(new WorkgroupConfigLoader(9));

		File wrongRoot = tmp.newFile("wrong-root.xml");
		// Well-formed XML whose root is workgroup rather than platform.
		Files.write(wrongRoot.toPath(), "<workgroup><global/></workgroup>".getBytes(StandardCharsets.UTF_8));
		System.setProperty("platform.config.file", wrongRoot.getPath());
		assertConfigException(new PlatformConfigLoader());
		File broken = tmp.newFile("broken.xml");
		// Malformed XML: the version element is never closed.
		Files.write(broken.toPath(), "<platform><version>1</platform>".getBytes(StandardCharsets.UTF_8));
		System.setProperty("platform.config.file", broken.getPath());
		assertConfigException(new PlatformConfigLoader());

		// Names a file that is never created in the temporary folder.
		System.setProperty("platform.config.file", new File(tmp.getRoot(), "absent.xml").getPath());
		assertConfigException(new PlatformConfigLoader());
	}

	@Test
	public void anInterruptEndsTheWaitForTheConfigFileLock() throws Exception {
		System.setProperty("platform.config.file", shippedPlatformXml());
		// The lock is shared because a channel opened read-only cannot take an exclusive lock; it
		// covers the whole file while the loader runs.
		try (RandomAccessFile held = new RandomAccessFile(shippedPlatformXml(), "r");
				FileLock lock = held.getChannel().lock(0, Long.MAX_VALUE, true)) {
			// The interrupt flag is set before load(), so any wait for the file lock must end at
			// once in a ConfigException.
			Thread.currentThread().interrupt();
			assertConfigException(new PlatformConfigLoader());
			// Thread.interrupted() both checks and clears the flag, so the interrupt does not
			// carry over to later tests on this thread.
			assertTrue("the interrupt status is kept", Thread.interrupted());
		}
	}

	@Test
	public void schemaFileSitsBesideTheConfigFile() {
		System.setProperty("platform.config.file", "platform.xml");
		// With no directory part, the schema path is the bare name platform.xsd.
		assertEquals("platform.xsd", PathUtils.getSchemaFile());
		System.setProperty("platform.config.file", new File("conf", "platform.xml").getPath());
		assertEquals(new File("conf", "platform.xsd").getPath(), PathUtils.getSchemaFile());
	}

	/**
	 * fail() throws an AssertionError, which the catch does not take, so the helper passes only
	 * when load() throws a ConfigException; any other exception escapes.
	 */
	private static void assertConfigException(IConfigLoader<?> loader) {
		try {
			loader.load();
			fail("ConfigException expected");
		} catch (ConfigException expected) {
		}
	}
}
