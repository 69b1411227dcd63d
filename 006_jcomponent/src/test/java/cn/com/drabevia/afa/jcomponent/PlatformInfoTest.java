/*
 * Checks that PlatformInfo.P_getInstanceName reads instanceName from the XML file named by the
 * platform.config.file system property.
 */
package cn.com.drabevia.afa.jcomponent;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PlatformInfoTest {
	@Rule
	public final TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void instanceNameComesFromThePlatformConfig() throws Exception {
		File config = tmp.newFile("platform.xml");
		Files.write(config.toPath(), "<platform><global><instanceName>afa-node-7</instanceName></global></platform>".getBytes(StandardCharsets.UTF_8));
		System.setProperty("platform.config.file", config.getPath());
		try {
			assertEquals("afa-node-7", PlatformInfo.P_getInstanceName().getOutputParams().get(0));
		} finally {
			// Clearing the property stops later tests in the same JVM from reading this temporary
			// file.
			System.clearProperty("platform.config.file");
		}
	}
}
