/*
 * Runs each use and edge case of AimConnector against AimServer instances on loopback ports, each
 * with its own temporary file folder. Tests create servers and devices through helpers that record
 * them, and cleanUp destroys all devices and then all servers, even after a failure. The Device
 * listener echoes requests and controls, fails or stays silent on request, and posts reports and
 * uploads to a queue. Deploy turns deploy callbacks into a boolean, and await polls until a
 * condition holds.
 */
package cn.com.drabevia.afa.aim.connector.aim.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cn.com.drabevia.afa.aim.connector.AimConnetorException;
import cn.com.drabevia.afa.aim.connector.AimResponseMessage;
import cn.com.drabevia.afa.aim.connector.AppHandlerException;
import cn.com.drabevia.afa.aim.connector.IDeployListener;
import cn.com.drabevia.afa.aim.connector.IProtocolListener;
import cn.com.drabevia.afa.aim.connector.dispatchpolicy.DispatchPolicyFactory;
import cn.com.drabevia.afa.aim.connector.dispatchpolicy.GrpRoundDispatchPolicy;
import cn.com.drabevia.afa.aim.connector.dispatchpolicy.IDispatchPolicy;
import cn.com.drabevia.afa.aim.connector.dispatchpolicy.RoundDispatchPolicy;
import cn.com.drabevia.afa.aim.connector.future.IFuture;
import cn.com.drabevia.afa.aim.connector.util.URL;
import cn.com.drabevia.afa.aim.connector.util.URLPersistUtils;
import cn.com.drabevia.afa.stubs.aim.AimFrame;
import cn.com.drabevia.afa.stubs.aim.AimServer;

import aim.io.netty.channel.nio.NioEventLoopGroup;

import com.aim.alibaba.fastjson.JSONObject;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.BooleanSupplier;

/**
 * The connector's uses and edge cases, against the stand-in AIM server on loopback.
 */
public class AimConnectorTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Recorded here so cleanUp can release every server a test started, even when the test fails.
	 */
	private final List<AimServer> servers = new ArrayList<AimServer>();
	private final List<AimConnector> devices = new ArrayList<AimConnector>();

	@BeforeClass
	public static void sdkFile() throws Exception {
		// Set once per class before any connector exists, so every connector here uses the
		// temporary .sdk file.
		System.setProperty("sdk.prop.file", tmp.newFile(".sdk").getAbsolutePath());
	}

	@After
	public void cleanUp() {
		for (AimConnector d : devices) {
			d.destroy();
		}
		for (AimServer s : servers) {
			s.stop();
		}
	}

	/** Device listener: echoes requests/controls; {"fail":..} fails, {"silent":..} never answers. */
	static class Device implements IProtocolListener {
		/**
		 * A blocking queue, so a test can wait with a timeout for events delivered on the
		 * connector's threads.
		 */
		final BlockingQueue<String> events = new LinkedBlockingQueue<String>();
		final File dir;

		Device(File dir) {
			this.dir = dir;
		}

		public void reportListener(String mc, String tc, byte mode, JSONObject msg) {
			events.add("report " + mc + "/" + tc + " " + msg.toJSONString());
		}

		public String deployDownloadListener(String fileName) {
			// The server's pull requests are answered from this directory.
			return new File(dir, fileName).getAbsolutePath();
		}

		public void deployUploadListener(boolean ok, String fileName) {
			events.add("upload " + ok + " " + fileName);
		}

		public JSONObject requestListener(String mc, String tc, byte mode, JSONObject msg) throws AppHandlerException {
			return answer(mc, tc, msg);
		}

		public JSONObject controlListener(String mc, String tc, byte mode, JSONObject msg) throws AppHandlerException {
			return answer(mc, tc, msg);
		}

		private JSONObject answer(String mc, String tc, JSONObject msg) throws AppHandlerException {
			// The exception message goes back as the failure text; the tests see it as
			// getException ("refused x") or as the body of CONTROL_ACK_FAIL.
			if (msg.containsKey("fail")) {
				throw new AppHandlerException("refused " + msg.getString("fail"));
			}
			if (msg.containsKey("silent")) {
				// Returning null sends no answer, so the caller's timeout is what ends the call.
				return null;
			}
			JSONObject rsp = new JSONObject();
			rsp.put("echo", msg);
			rsp.put("by", mc + "/" + tc);
			return rsp;
		}
	}

	static class Deploy implements IDeployListener {
		final CompletableFuture<Boolean> result = new CompletableFuture<Boolean>();

		public void success() {
			result.complete(true);
		}

		public void fail() {
			result.complete(false);
		}

		/**
		 * The 10 s bound is longer than any deploy timeout used here, so a missing callback fails
		 * the test rather than hanging it.
		 */
		boolean get() throws Exception {
			return result.get(10, TimeUnit.SECONDS);
		}
	}

	private AimServer server() throws IOException {
		return server(0);
	}

	private AimServer server(int port) throws IOException {
		// Port 0 lets the system pick a free port; a fixed port lets a test restart a server at
		// the same address.
		AimServer s = new AimServer(port, tmp.newFolder()).start();
		servers.add(s);
		return s;
	}

	private static URL url(int port, String params) {
		return URL.valueOf("127.0.0.1:" + port, params);
	}

	private AimConnector device(String name, Device listener, String policy, URL... urls) throws Exception {
		// Each new connector first drops the URLs saved by earlier connectors in this JVM, so it
		// starts with only the URLs passed in.
		URLPersistUtils.clear(); // the .sdk store is shared by the whole JVM
		AimConnector d = new AimConnector(new ArrayList<URL>(Arrays.asList(urls)), name, "REG", "REG", null, policy, 1, listener);
		devices.add(d);
		return d;
	}

	private AimConnector device(String name, AimServer s) throws Exception {
		return device(name, new Device(tmp.newFolder()), null, url(s.getPort(), ""));
	}

	private static JSONObject json(String key, Object value) {
		JSONObject o = new JSONObject();
		o.put(key, value);
		return o;
	}

	/**
	 * Checks the condition every 50 ms and fails the test once millis have passed without it
	 * holding.
	 */
	private static void await(String what, long millis, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			Thread.sleep(50);
		}
	}

	/**
	 * A JSON array with one server entry; the port is a string, and extra is appended inside the
	 * object, such as ,"name":"hub2".
	 */
	private static String aimJson(int port, String extra) {
		return "[{\"ip\":\"127.0.0.1\",\"port\":\"" + port + "\"" + extra + "}]";
	}

	// ---- uses ------------------------------------------------------------------------------------

	@Test
	public void devicesRegisterWithTheServer() throws Exception {
		AimServer s = server();
		AimConnector a = device("devA", s);
		device("devB", s);
		assertTrue(a.isActive());
		// The server is expected to list devices in the order they registered.
		assertEquals(Arrays.asList("devA", "devB"), new ArrayList<String>(s.devices()));
	}

	@Test
	public void syncRequestAndControlBetweenDevices() throws Exception {
		AimServer s = server();
		AimConnector a = device("devA", s);
		device("devB", s);

		// The sync form takes the target before the body and blocks until the answer or the
		// timeout in milliseconds; the listener's echo comes back in getData.
		AimResponseMessage ok = a.request("MC", "TC", (byte) 1, "devB", json("q", 1), 3000);
		assertTrue(ok.isSuccess());
		assertEquals("MC/TC", ok.getData().getString("by"));
		assertEquals(1, ok.getData().getJSONObject("echo").getIntValue("q"));

		AimResponseMessage refused = a.control("MC", "TC", (byte) 1, "devB", json("fail", "x"), 3000);
		assertFalse(refused.isSuccess());
		// The listener's AppHandlerException message comes back as the response's exception text,
		// with isSuccess false.
		assertEquals("refused x", refused.getException());

		try {
			// A silent listener never answers, so the sync call throws TimeoutException after 300
			// ms.
			a.request("MC", "TC", (byte) 1, "devB", json("silent", 1), 300);
			fail("no reply must time out");
		} catch (TimeoutException expected) {
		}
	}

	@Test
	public void asyncRequestAndControl() throws Exception {
		AimServer s = server();
		AimConnector a = device("devA", s);
		device("devB", s);

		// The async form takes the body before the target and returns at once; its future
		// completes with the AimResponseMessage.
		IFuture request = a.request("MC", "TC", (byte) 1, json("q", 2), "devB", 3000);
		IFuture control = a.control("MC", "TC", (byte) 1, json("fail", "y"), "devB", 3000);
		IFuture silent = a.control("MC", "TC", (byte) 1, json("silent", 1), "devB", 300);
		assertEquals(2, ((AimResponseMessage) request.get()).getData().getJSONObject("echo").getIntValue("q"));
		assertEquals("refused y", ((AimResponseMessage) control.get()).getException());
		try {
			silent.get();
			fail("no reply must time out");
		} catch (ExecutionException e) {
			// An async timeout fails the future, so get wraps the TimeoutException in an
			// ExecutionException.
			assertTrue(e.getCause() instanceof TimeoutException);
		}
	}

	@Test
	public void reportReachesTheOtherDevice() throws Exception {
		AimServer s = server();
		AimConnector a = device("devA", s);
		Device b = new Device(tmp.newFolder());
		device("devB", b, null, url(s.getPort(), ""));

		a.report("MC", "TC", (byte) 1, json("temp", 21), "devB");
		// The event holds the body JSON exactly; the mode byte is not part of it.
		assertEquals("report MC/TC {\"temp\":21}", b.events.poll(5, TimeUnit.SECONDS));
	}

	@Test
	public void uploadFileToServer() throws Exception {
		AimServer s = server();
		AimConnector a = device("devA", s);
		File dir = tmp.newFolder();
		Files.write(new File(dir, "up.txt").toPath(), "uploaded".getBytes(StandardCharsets.UTF_8));

		Deploy deploy = new Deploy();
		// The arguments are file name, local directory, the server's name, timeout in milliseconds
		// and the listener.
		a.deployUpload("up.txt", dir.getAbsolutePath(), s.getName(), 5000, deploy);
		assertTrue(deploy.get());
		assertEquals("uploaded", new String(Files.readAllBytes(new File(s.getFileDir(), "up.txt").toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void downloadFileFromServer() throws Exception {
		AimServer s = server();
		AimConnector a = device("devA", s);
		Files.write(new File(s.getFileDir(), "down.txt").toPath(), "downloaded".getBytes(StandardCharsets.UTF_8));
		File dir = tmp.newFolder();

		Deploy deploy = new Deploy();
		a.deployDownload("down.txt", dir.getAbsolutePath(), s.getName(), 5000, deploy);
		assertTrue(deploy.get());
		assertEquals("downloaded", new String(Files.readAllBytes(new File(dir, "down.txt").toPath()), StandardCharsets.UTF_8));

		Deploy missing = new Deploy();
		a.deployDownload("missing.txt", dir.getAbsolutePath(), s.getName(), 5000, missing);
		// A file the server does not have ends in fail(), not in a timeout.
		assertFalse(missing.get());
	}

	/** The unregister frame carries its correlation id in requestCorrid, not in fileName. */
	@Test
	public void unregisterAndDestroy() throws Exception {
		AimServer s = server();
		BlockingQueue<AimFrame> unregisters = new LinkedBlockingQueue<AimFrame>();
		// The frame listener sees every frame the server receives; only the unregister frames are
		// kept.
		s.setFrameListener(f -> {
			if (f.protocol == AimFrame.REGISTER && f.mode == AimFrame.MODE_UNREGISTER) {
				unregisters.add(f);
			}
		});
		AimConnector a = device("devA", s);

		a.unregister("MC", "TC", json("bye", true));
		assertTrue(a.isDestroyed());
		assertFalse(a.isActive());
		AimFrame f = unregisters.poll(5, TimeUnit.SECONDS);
		assertEquals("devA", f.from);
		assertEquals(32, f.corrid.length());
		assertEquals("", f.fileName);
		// The server drops the device after the unregister frame arrives, so this is polled rather
		// than checked once.
		await("devA gone", 5000, () -> !s.isRegistered("devA"));
	}

	/** A file the device cannot serve is answered with DEPLOY_DOWNLOAD_ACK_FAIL at once. */
	@Test
	public void deviceServesServerTraffic() throws Exception {
		AimServer s = server();
		Device b = new Device(tmp.newFolder());
		AimConnector devB = device("devB", b, null, url(s.getPort(), ""));
		File received = tmp.newFolder();
		// Files the server pushes to devB are stored in this folder.
		devB.setReceivingFilePath(received.getAbsolutePath());

		AimFrame rsp = s.request("devB", "MC", "TC", (byte) 1, "{\"q\":3}", 3000);
		assertEquals(AimFrame.REQUEST_ACK_OK, rsp.protocol);
		assertEquals(3, JSONObject.parseObject(rsp.bodyText()).getJSONObject("echo").getIntValue("q"));
		rsp = s.control("devB", "MC", "TC", (byte) 1, "{\"fail\":\"z\"}", 3000);
		assertEquals(AimFrame.CONTROL_ACK_FAIL, rsp.protocol);
		assertEquals("refused z", rsp.bodyText());

		s.report("devB", "MC", "TC", (byte) 1, "{\"r\":1}");
		assertEquals("report MC/TC {\"r\":1}", b.events.poll(5, TimeUnit.SECONDS));

		Files.write(new File(s.getFileDir(), "push.bin").toPath(), new byte[] { 1, 2, 3 });
		// pushFile uploads to the device, which stores the file in the receiving folder and then
		// reports deployUploadListener(true, "push.bin").
		assertEquals(AimFrame.DEPLOY_UPLOAD_ACK_OK, s.pushFile("devB", "push.bin", 5000).protocol);
		assertEquals("upload true push.bin", b.events.poll(5, TimeUnit.SECONDS));
		assertArrayEquals(new byte[] { 1, 2, 3 }, Files.readAllBytes(new File(received, "push.bin").toPath()));

		Files.write(new File(b.dir, "pull.txt").toPath(), "pulled".getBytes(StandardCharsets.UTF_8));
		// For pullFile the device reads the file from the path its download listener returns, here
		// inside b.dir.
		assertEquals(AimFrame.DEPLOY_DOWNLOAD_ACK_OK, s.pullFile("devB", "pull.txt", 5000).protocol);
		assertEquals("pulled", new String(Files.readAllBytes(new File(s.getFileDir(), "pull.txt").toPath()), StandardCharsets.UTF_8));

		rsp = s.pullFile("devB", "absent.txt", 3000);
		assertEquals(AimFrame.DEPLOY_DOWNLOAD_ACK_FAIL, rsp.protocol);
		// The failure body names the missing file in exactly this form.
		assertEquals("File[absent.txt] not exist", rsp.bodyText());
	}

	/** A download listener that gives no path still gets DEPLOY_DOWNLOAD_ACK_FAIL back to the server. */
	@Test
	public void downloadListenerWithoutPathIsAnsweredWithFail() throws Exception {
		AimServer s = server();
		device("devB", new Device(tmp.newFolder()) {
			public String deployDownloadListener(String fileName) {
				return null;
			}
		}, null, url(s.getPort(), ""));
		assertEquals(AimFrame.DEPLOY_DOWNLOAD_ACK_FAIL, s.pullFile("devB", "any.txt", 3000).protocol);
	}

	/** DEL_AIM of an unknown server is ignored; ADD_AIM of a known one updates its parameters. */
	@Test
	public void serversAddedAndRemovedByTheServer() throws Exception {
		AimServer s1 = server();
		AimServer s2 = server();
		AimConnector a = device("devA", s1);

		// s1 tells devA to add s2, so the test waits until devA is registered on s2 and lists two
		// servers.
		s1.addAim("devA", aimJson(s2.getPort(), ",\"name\":\"hub2\""));
		await("devA on hub 2", 5000, () -> s2.isRegistered("devA") && a.queryAllAims().size() == 2);

		s1.addAim("devA", aimJson(s1.getPort(), ",\"name\":\"hub1\""));
		// An ADD_AIM for s1's own address finds the existing entry, since URLs compare by ip and
		// port only, and replaces its parameters, so its name becomes hub1.
		await("hub 1 renamed", 5000, () -> "hub1".equals(a.queryAllAims().get(a.queryAllAims().indexOf(url(s1.getPort(), ""))).getParameter("name")));

		// DEL_AIM for s2 closes that connection and drops it from the list.
		s1.delAim("devA", aimJson(s2.getPort(), ""));
		await("hub 2 dropped", 5000, () -> !s2.isRegistered("devA") && a.queryAllAims().size() == 1);

		// Port 1 matches no known server, so the delete is ignored and the device keeps working
		// through s1.
		s1.delAim("devA", aimJson(1, ""));
		assertTrue(a.request("MC", "TC", (byte) 1, "devA", json("q", 4), 3000).isSuccess());
		// The list matches a URL with no parameters because equality ignores them; s1's entry
		// still carries name=hub1.
		assertEquals(Arrays.asList(url(s1.getPort(), "")), a.queryAllAims());
	}

	/** The override notice destroys the older device that registered under the same name. */
	@Test
	public void overrideNotice() throws Exception {
		AimServer s = server();
		AimConnector first = device("devA", s);
		CompletableFuture<Boolean> overridden = new CompletableFuture<Boolean>();
		// The override listener of the first device fires when a second device registers under the
		// same name.
		first.setOverrideListener(() -> overridden.complete(true));

		AimConnector second = device("devA", s);
		assertTrue(overridden.get(5, TimeUnit.SECONDS));
		await("first destroyed", 5000, first::isDestroyed);
		assertTrue(second.request("MC", "TC", (byte) 1, "devA", json("q", 5), 3000).isSuccess());
	}

	/** A server added by addAim is wired like the others, so its DEL_AIM works. */
	@Test
	public void addAimAndDeleteAim() throws Exception {
		AimServer s1 = server();
		AimServer s2 = server();
		AimConnector a = device("devA", s1);

		// addAim returns only after the device is registered on s2, so the checks need no waiting.
		a.addAim(url(s2.getPort(), ""));
		assertTrue(s2.isRegistered("devA"));
		assertEquals(2, a.queryAllAims().size());
		// A DEL_AIM sent by s2 about itself is handled like one from another server.
		s2.delAim("devA", aimJson(s2.getPort(), ""));
		await("hub 2 dropped", 5000, () -> a.queryAllAims().size() == 1);

		a.addAim(url(s2.getPort(), ""));
		a.deleteAim(url(s2.getPort(), ""));
		assertEquals(Arrays.asList(url(s1.getPort(), "")), a.queryAllAims());
		await("hub 2 closed", 5000, () -> !s2.isRegistered("devA"));
		try {
			// freePort closes its socket, so nothing listens on that port and addAim must throw
			// AimConnetorException.
			a.addAim(url(freePort(), ""));
			fail("a dead server cannot be added");
		} catch (AimConnetorException expected) {
		}
	}

	/** A server that is down at start-up is connected once it is up, like a restarted one. */
	@Test
	public void reconnectAfterServerRestart() throws Exception {
		AimServer s1 = server();
		// Nothing listens on port2 yet; the device still starts because s1 is reachable.
		int port2 = freePort();
		AimConnector a = device("devA", new Device(tmp.newFolder()), null, url(s1.getPort(), ""), url(port2, ""));
		assertTrue(s1.isRegistered("devA"));

		int port1 = s1.getPort();
		// s1 goes down and comes back on the same port, while s2 appears for the first time at the
		// address that was dead.
		s1.stop();
		AimServer s1again = server(port1);
		AimServer s2 = server(port2);
		// The 45 s bound leaves room for the connector's reconnect attempts to reach both servers.
		await("devA back on both servers", 45000, () -> s1again.isRegistered("devA") && s2.isRegistered("devA"));
		assertTrue(a.request("MC", "TC", (byte) 1, "devA", json("q", 6), 3000).isSuccess());
	}

	/** No URL for the target gives an IOException, not a NullPointerException. */
	@Test
	public void dispatchPoliciesByName() throws Exception {
		// A null name gives the round policy.
		assertTrue(DispatchPolicyFactory.getDispatchPolicy(null) instanceof RoundDispatchPolicy);
		assertTrue(DispatchPolicyFactory.getDispatchPolicy("round") instanceof RoundDispatchPolicy);
		assertTrue(DispatchPolicyFactory.getDispatchPolicy("grpround") instanceof GrpRoundDispatchPolicy);
		try {
			DispatchPolicyFactory.getDispatchPolicy("nosuch");
			fail();
		} catch (AimConnetorException expected) {
		}
		AimServer s = server();
		try {
			// The unknown policy makes the constructor throw; the next check shows the failed
			// device left no registration on s.
			device("devP", new Device(tmp.newFolder()), "nosuch", url(s.getPort(), ""));
			fail("unknown policy");
		} catch (AimConnetorException expected) {
		}
		assertFalse("a failed start leaves no connection behind", s.isRegistered("devP"));

		AimServer x = server();
		AimServer y = server();
		device("devB", y);
		AimConnector a = device("devA", new Device(tmp.newFolder()), "grpround",
				url(x.getPort(), "name=other"), url(y.getPort(), "agents=devC,devB"));
		for (int i = 0; i < 3; i++) {
			assertTrue(a.request("MC", "TC", (byte) 1, "devB", json("i", i), 3000).isSuccess());
		}
		try {
			// ghost is in no server's agents, so the request throws IOException before anything is
			// sent.
			a.request("MC", "TC", (byte) 1, "ghost", json("q", 1), 3000);
			fail("no server serves ghost");
		} catch (IOException expected) {
			assertTrue(expected.getMessage().contains("unuseful connection"));
		}

		// Round robin ignores agents and alternates between x and y, so of two requests to devB
		// the one routed through x fails.
		a.setDispactchPolicy("round");
		int failed = 0;
		for (int i = 0; i < 2; i++) {
			failed += a.request("MC", "TC", (byte) 1, "devB", json("i", i), 3000).isSuccess() ? 0 : 1;
		}
		assertEquals("round robin also goes through the server devB is not on", 1, failed);
	}

	// ---- edge cases and wiring --------------------------------------------------------------------

	/** Picked by name "dropfirst" (test resource): the first pick runs drop, which drops a server and returns its URL. */
	public static class DropFirstPolicy implements IDispatchPolicy {
		/**
		 * Static because the connector creates the policy itself from the name "dropfirst"; each
		 * test sets it before the first request.
		 */
		static volatile Callable<URL> drop;
		private URL dropped;

		public URL selectUrl(List<URL> urls, String toDevName) {
			try {
				// The first pick runs drop and returns the dropped server's URL, so the send
				// starts on a server that is no longer in the list.
				if (dropped == null) {
					return dropped = drop.call();
				}
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
			for (URL u : urls) {
				if (!u.equals(dropped)) {
					return u;
				}
			}
			// Returns null when the dropped URL is the only one offered.
			return null;
		}
	}

	/** A server dropped after a send took its snapshot is skipped like a failed one, and the send goes on to the next. */
	@Test
	public void serverDroppedDuringSendIsSkipped() throws Exception {
		AimServer s1 = server();
		AimServer s2 = server();
		AimConnector a = device("devA", new Device(tmp.newFolder()), "dropfirst", url(s1.getPort(), ""), url(s2.getPort(), ""));
		// Removes s2 by its own DEL_AIM, waits until devA lists one server, then returns s2's URL
		// for the first pick.
		DropFirstPolicy.drop = () -> {
			s2.delAim("devA", aimJson(s2.getPort(), ""));
			await("hub 2 dropped", 5000, () -> a.queryAllAims().size() == 1);
			return url(s2.getPort(), "");
		};
		// The request still succeeds: the send skips the dropped s2 and goes on to s1.
		assertTrue(a.request("MC", "TC", (byte) 1, "devA", json("q", 8), 3000).isSuccess());
	}

	/** A refused registration fails at once and does not count as connected. */
	@Test
	public void refusedRegistrationFailsFast() throws Exception {
		AimServer s = server();
		// The server refuses any registration from devX.
		s.deny("devX");
		long start = System.currentTimeMillis();
		try {
			device("devX", s);
			fail("registration was refused");
		} catch (AimConnetorException expected) {
			assertEquals("Failed to connect any server", expected.getMessage());
		}
		// The refusal must end the start-up within 5 s, not after a connect timeout.
		assertTrue(System.currentTimeMillis() - start < 5000);

		AimConnector allowed = device("devY", s);
		// devY is refused only after it has registered, so the new DefaultConnector below meets
		// the refusal on its own connect.
		s.deny("devY");
		NioEventLoopGroup group = new NioEventLoopGroup(1);
		// This connector shares devY's settings but runs on its own single-thread event loop
		// group, which the finally block shuts down.
		DefaultConnector again = new DefaultConnector(allowed, url(s.getPort(), ""), group);
		try {
			again.connect();
			fail("registration was refused");
		} catch (IOException expected) {
			assertFalse(again.isConnected());
		} finally {
			again.destroy();
			group.shutdownGracefully();
		}
	}

	/** The sync calls of a destroyed connector throw IOException. */
	@Test
	public void syncCallsOnDestroyedConnectorThrowIOException() throws Exception {
		AimConnector a = device("devA", server());
		// After destroy, both sync calls must throw IOException instead of blocking or returning a
		// response.
		a.destroy();
		try {
			a.request("MC", "TC", (byte) 1, "devA", json("q", 1), 1000);
			fail();
		} catch (IOException expected) {
		}
		try {
			a.control("MC", "TC", (byte) 1, "devA", json("q", 1), 1000);
			fail();
		} catch (IOException expected) {
		}
	}

	/** An empty file completes and the connection goes on. */
	@Test
	public void emptyFileDownloadCompletes() throws Exception {
		AimServer s = server();
		AimConnector a = device("devA", s);
		// A zero-byte file, so the download completes with no data bytes at all.
		Files.write(new File(s.getFileDir(), "empty.txt").toPath(), new byte[0]);
		File dir = tmp.newFolder();

		Deploy deploy = new Deploy();
		a.deployDownload("empty.txt", dir.getAbsolutePath(), s.getName(), 3000, deploy);
		assertTrue(deploy.get());
		assertEquals(0, new File(dir, "empty.txt").length());
		assertTrue(new File(dir, "empty.txt").isFile());
		// A request after the download shows the connection still carries normal traffic.
		assertTrue(a.request("MC", "TC", (byte) 1, "devA", json("q", 7), 3000).isSuccess());
	}

	/** A download the file handler refuses reports fail() and writes nothing. */
	@Test
	public void refusedDownloadFailsAndWritesNothing() throws Exception {
		AimServer s = server();
		AimConnector a = device("devA", s);
		Files.write(new File(s.getFileDir(), "busy.txt").toPath(), "new".getBytes(StandardCharsets.UTF_8));
		File dir = tmp.newFolder();
		// An existing busy.txt.tmp makes the file handler refuse the download.
		assertTrue(new File(dir, "busy.txt.tmp").createNewFile());

		Deploy deploy = new Deploy();
		a.deployDownload("busy.txt", dir.getAbsolutePath(), s.getName(), 3000, deploy);
		assertFalse(deploy.get());
		// The pause lets any late write happen before the test checks that no busy.txt was made.
		Thread.sleep(200);
		assertFalse(new File(dir, "busy.txt").exists());
	}

	/** A pushed file whose bytes stop coming is refused after the receiving timeout, and nothing is stored. */
	@Test
	public void fileThatStopsArrivingTimesOut() throws Exception {
		// A raw socket with a backlog of 1 on loopback plays the server, so the test can send a
		// frame that stops part way.
		ServerSocket hub = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		CompletableFuture<Void> go = new CompletableFuture<Void>();
		// The hub answers the REGISTER with REGISTER_ACK_OK on the same corrid, waits for go so
		// the short timeout is set first, sends the cut upload frame, then skips ACTIVE frames and
		// returns the first other frame, the device's answer.
		CompletableFuture<AimFrame> ack = CompletableFuture.supplyAsync(() -> {
			try (Socket c = hub.accept()) {
				DataInputStream in = new DataInputStream(c.getInputStream());
				AimFrame reg = AimFrame.read(in);
				new AimFrame(AimFrame.REGISTER_ACK_OK, (byte) 0, "HUB", reg.from, reg.corrid).write(c.getOutputStream());
				go.join();
				AimFrame push = new AimFrame(AimFrame.DEPLOY_UPLOAD, (byte) 1, "HUB", reg.from, "c1");
				push.fileName = "part.bin";
				ByteArrayOutputStream frame = new ByteArrayOutputStream();
				// The file body is 10 'x' characters.
				push.body(new String(new char[10]).replace('\0', 'x')).write(frame);
				c.getOutputStream().write(frame.toByteArray(), 0, frame.size() - 7); // 3 of 10 file bytes
				AimFrame f;
				while ((f = AimFrame.read(in)).protocol == AimFrame.ACTIVE) {
				}
				return f;
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		});
		File dir = tmp.newFolder();
		AimConnector a = null;
		try {
			a = device("devA", new Device(dir), null, url(hub.getLocalPort(), ""));
			a.setReceivingFilePath(dir.getAbsolutePath());
			// 300 ms is the limit between the file header and the last file byte.
			a.setReceivingFileTimeout(300);
			go.complete(null);
			AimFrame f = ack.get(10, TimeUnit.SECONDS);
			assertEquals(AimFrame.DEPLOY_UPLOAD_ACK_FAIL, f.protocol);
			// The device answers the cut upload with DEPLOY_UPLOAD_ACK_FAIL whose body is exactly
			// this text.
			assertEquals("Receive file timeout", f.bodyText());
			// Neither the final file nor its .tmp file may remain after the timeout.
			assertFalse(new File(dir, "part.bin").exists() || new File(dir, "part.bin.tmp").exists());
		} finally {
			if (a != null) {
				a.setReceivingFileTimeout(30 * 60 * 1000); // static: back to the default for the other tests
			}
			// Completing go again lets the hub thread leave join if device creation failed before
			// the first complete.
			go.complete(null);
			hub.close();
		}
	}

	private static int freePort() throws IOException {
		// Binds a loopback port chosen by the system and closes it, so the port is free and
		// nothing listens on it once returned.
		ServerSocket ss = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		int port = ss.getLocalPort();
		ss.close();
		return port;
	}
}
