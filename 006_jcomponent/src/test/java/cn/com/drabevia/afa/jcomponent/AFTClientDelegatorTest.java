/*
 * Round-trips a file through AFTClientDelegator and an AFTServer rooted at a temporary remote
 * folder, which is started before and closed after each test. The server is given port 0, and the
 * client calls use the port read back from getPort. Successful transfers return status 1 and leave
 * identical bytes at both ends, while failed ones return ErrorCode.FILECTL.
 */
package cn.com.drabevia.afa.jcomponent;

import static org.junit.Assert.assertEquals;

import cn.com.drabevia.afa.aft.server.AFTServer;
import cn.com.drabevia.afa.svc.javaengine.TCResult;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AFTClientDelegatorTest {
	@Rule
	public final TemporaryFolder tmp = new TemporaryFolder();
	private File remote;
	private AFTServer server;

	@Before
	public void startServer() throws Exception {
		remote = tmp.newFolder("remote");
		server = new AFTServer(remote.getPath(), 0);
	}

	@After
	public void stopServer() throws Exception {
		server.close();
	}

	@Test
	public void putThenGet() throws Exception {
		File local = tmp.newFile("a.txt");
		Files.write(local.toPath(), "payload".getBytes(StandardCharsets.UTF_8));
		// Remote directory in plus file name b.txt lands at remote/in/b.txt under the server root.
		TCResult put = AFTClientDelegator.put("127.0.0.1", server.getPort(), local.getPath(), "in", "b.txt");
		assertEquals(1, put.getStatus());
		assertEquals("payload", new String(Files.readAllBytes(new File(remote, "in/b.txt").toPath()), StandardCharsets.UTF_8));

		// The back folder does not exist yet, so this successful get also shows the local parent
		// directory is created.
		File back = new File(tmp.getRoot(), "back/b.txt");
		TCResult get = AFTClientDelegator.get("127.0.0.1", server.getPort(), back.getPath(), "in", "b.txt", 5000);
		assertEquals(1, get.getStatus());
		assertEquals("payload", new String(Files.readAllBytes(back.toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void failedTransfersGiveErrFilectl() throws Exception {
		// A missing remote file and, below, a missing local source both give status 0 with
		// ErrorCode.FILECTL.
		TCResult get = AFTClientDelegator.get("127.0.0.1", server.getPort(), tmp.getRoot() + "/x", "in", "none.txt", 5000);
		assertEquals(0, get.getStatus());
		assertEquals(ErrorCode.FILECTL, get.getErrorCode());
		TCResult put = AFTClientDelegator.put("127.0.0.1", server.getPort(), tmp.getRoot() + "/missing", "in", "c.txt");
		assertEquals(ErrorCode.FILECTL, put.getErrorCode());
	}
}
