package cn.com.drabevia.afa.stubs.platform;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cn.com.drabevia.afa.core.lifecycle.LifecycleException;

import java.io.File;
import java.net.ConnectException;
import java.net.Socket;

import org.junit.Test;

/** The platform start ends with the licence refusal, before any engine or admin port exists. */
public class PlatformLauncherTest {

	@Test
	public void startEndsWithTheLicenceRefusal() throws Throwable {
		int port = TestPlatform.freePort();
		File config = TestPlatform.writeConfig(port);
		try {
			new PlatformLauncher().start(new String[] { config.getPath() });
			fail();
		} catch (LifecycleException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("refuses every licence"));
		}
		try {
			new Socket("127.0.0.1", port).close();
			fail("the admin port must not be served");
		} catch (ConnectException expected) {
		}
	}
}
