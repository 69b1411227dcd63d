/*
 * Checks how a connector stores a file downloaded from an AimServer on loopback when the target
 * directory already holds something with the file's name. Each test starts a fresh server and a
 * device named devA whose listener ignores all traffic, and download turns the deploy callbacks
 * into a boolean. The server and device are closed after every test.
 */
package cn.com.drabevia.afa.aim.connector.aim;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.com.drabevia.afa.aim.connector.IDeployListener;
import cn.com.drabevia.afa.aim.connector.IProtocolListener;
import cn.com.drabevia.afa.aim.connector.aim.device.AimConnector;
import cn.com.drabevia.afa.aim.connector.util.URL;
import cn.com.drabevia.afa.aim.connector.util.URLPersistUtils;
import cn.com.drabevia.afa.stubs.aim.AimServer;

import com.aim.alibaba.fastjson.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/**
 * Storing a downloaded file, against the stand-in AIM server.
 */
public class FileStoreInboundHandlerTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private AimServer server;
	private AimConnector device;

	@BeforeClass
	public static void sdkFile() throws Exception {
		// The property is set once, before any connector is built, so every connector in this
		// class uses the temporary .sdk file.
		System.setProperty("sdk.prop.file", tmp.newFile(".sdk").getAbsolutePath());
	}

	@Before
	public void start() throws Exception {
		server = new AimServer(0, tmp.newFolder()).start();
		// Without clearing, servers saved by an earlier test would be read back and added to this
		// device.
		URLPersistUtils.clear(); // the .sdk store is shared by the whole JVM
		device = new AimConnector(new ArrayList<URL>(Arrays.asList(URL.valueOf("127.0.0.1:" + server.getPort(), ""))), "devA",
				"REG", "REG", null, null, 1, new IProtocolListener() {
					public void reportListener(String mc, String tc, byte mode, JSONObject msg) {
					}

					public String deployDownloadListener(String fileName) {
						return null;
					}

					public void deployUploadListener(boolean ok, String fileName) {
					}

					public JSONObject requestListener(String mc, String tc, byte mode, JSONObject msg) {
						return null;
					}

					public JSONObject controlListener(String mc, String tc, byte mode, JSONObject msg) {
						return null;
					}
				});
	}

	@After
	public void stop() {
		device.destroy();
		server.stop();
	}

	private boolean download(String name, File dir) throws Exception {
		// Writes the file into the server's file directory so the server has something to send.
		Files.write(new File(server.getFileDir(), name).toPath(), "new".getBytes(UTF_8));
		final CompletableFuture<Boolean> result = new CompletableFuture<Boolean>();
		// The deploy timeout is 5000 ms while result is awaited for 10 s, so a callback that never
		// comes fails the test with TimeoutException instead of hanging it.
		device.deployDownload(name, dir.getAbsolutePath(), server.getName(), 5000, new IDeployListener() {
			public void success() {
				result.complete(true);
			}

			public void fail() {
				result.complete(false);
			}
		});
		return result.get(10, TimeUnit.SECONDS);
	}

	/** A received file that cannot take its name (a folder has it) is a failure, not a success. */
	@Test
	public void downloadThatCannotTakeItsNameFails() throws Exception {
		File dir = tmp.newFolder();
		// A directory named f.txt takes the target name, so the finished file cannot be moved into
		// place.
		assertTrue(new File(dir, "f.txt").mkdir());
		assertFalse(download("f.txt", dir));
	}

	/** A download refused for a .tmp file of its name leaves that file as it was. */
	@Test
	public void refusedDownloadKeepsTheExistingTmpFile() throws Exception {
		File dir = tmp.newFolder();
		File partial = new File(dir, "f.txt.tmp");
		Files.write(partial.toPath(), "partial".getBytes(UTF_8));
		assertFalse(download("f.txt", dir));
		// The pause gives any late write to the .tmp file time to happen before its contents are
		// checked.
		Thread.sleep(200);
		assertEquals("partial", new String(Files.readAllBytes(partial.toPath()), UTF_8));
	}
}
