/*
 * Runs URLPersistUtils.validPropertiesFile in a fresh class loader with no parent, which sees only
 * the compiled classes and a temporary folder whose name has a space. It then expects
 * sdk.prop.file to hold the path of the empty .sdk file in that folder, and puts the property's
 * earlier value back afterwards.
 */
package cn.com.drabevia.afa.aim.connector.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.net.URLClassLoader;

public class URLPersistUtilsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** A .sdk file on the class path in a folder whose name has a space is the file used. */
	@Test
	public void sdkFileInClassPathFolderWithSpace() throws Exception {
		File dir = tmp.newFolder("class path");
		File sdk = new File(dir, ".sdk");
		assertTrue(sdk.createNewFile());
		java.net.URL classes = URLPersistUtils.class.getProtectionDomain().getCodeSource().getLocation();
		// Clearing the property first means the assertion can only pass if the invoked method sets
		// it.
		String old = System.clearProperty("sdk.prop.file");
		try (URLClassLoader cl = new URLClassLoader(new java.net.URL[] { classes, dir.toURI().toURL() }, null)) {
			cl.loadClass(URLPersistUtils.class.getName()).getMethod("validPropertiesFile").invoke(null);
			assertEquals(sdk.getPath(), System.getProperty("sdk.prop.file"));
		} finally {
			if (old == null) {
				System.clearProperty("sdk.prop.file");
			} else {
				System.setProperty("sdk.prop.file", old);
			}
		}
	}
}
