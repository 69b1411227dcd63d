/*
 * Stand-in for the AIM server: the hub that devices (AimConnector clients) register with by name and
 * that routes their messages. It speaks the AIM frame over plain TCP sockets (one thread per
 * connection) and does the hub's work:
 * - REGISTER: answers REGISTER_ACK_OK (from = hub name, to = device name); a name on the deny list
 *   gets REGISTER_ACK_FAIL; a name already registered on another connection takes over and the old
 *   connection gets the override notice (REGISTER_ACK_FAIL, mode OVERRIDE). Mode UNREGISTER removes
 *   the device.
 * - REQUEST / CONTROL / REPORT: routed to the registered device named in "to"; the replies go back to
 *   the sender by correlation id. An unknown target gets REQUEST_ACK_FAIL / CONTROL_ACK_FAIL.
 * - DEPLOY_UPLOAD: the file is stored in the hub's folder; DEPLOY_DOWNLOAD: the file is sent back
 *   from that folder (DEPLOY_DOWNLOAD_ACK_OK + bytes, or DEPLOY_DOWNLOAD_ACK_FAIL).
 * - ACTIVE heartbeats are ignored.
 * The hub can also send to a device: request, control, report, push a file (DEPLOY_UPLOAD), pull a
 * file (DEPLOY_DOWNLOAD), ADD_AIM, DEL_AIM and the override notice.
 *
 * Run: java cn.com.drabevia.afa.stubs.aim.AimServer <port> [fileDir] (port 0 = any free port), then
 * type "help" on standard input for the console commands.
 */
package cn.com.drabevia.afa.stubs.aim;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AimServer {

	private static final Logger logger = Logger.getLogger(AimServer.class.getName());

	private final int requestedPort;
	private final File fileDir;
	private final String name;

	private volatile ServerSocket serverSocket;
	private Thread acceptor;
	private final Set<Connection> connections = new CopyOnWriteArraySet<Connection>();
	/** registered device name -> its connection */
	private final Map<String, Connection> devices = new ConcurrentHashMap<String, Connection>();
	/** corrid of a routed request -> the connection the reply goes back to */
	private final Map<String, Connection> routes = new ConcurrentHashMap<String, Connection>();
	/** corrid of a request the hub itself sent -> the waiting caller */
	private final Map<String, CompletableFuture<AimFrame>> pending = new ConcurrentHashMap<String, CompletableFuture<AimFrame>>();
	private final Set<String> denied = new CopyOnWriteArraySet<String>();
	private volatile Consumer<AimFrame> frameListener;

	/** Hub named "AIMSRV" storing files in fileDir; port 0 takes any free port. */
	public AimServer(int port, File fileDir) {
		this(port, fileDir, "AIMSRV");
	}

	public AimServer(int port, File fileDir, String name) {
		this.requestedPort = port;
		this.fileDir = fileDir;
		this.name = name;
	}

	public synchronized AimServer start() throws IOException {
		if (!fileDir.isDirectory() && !fileDir.mkdirs()) {
			throw new IOException("Cannot create file folder " + fileDir);
		}
		ServerSocket ss = new ServerSocket();
		ss.setReuseAddress(true);
		ss.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort));
		serverSocket = ss;
		acceptor = new Thread(this::acceptLoop, "AimServer-accept-" + ss.getLocalPort());
		acceptor.setDaemon(true);
		acceptor.start();
		logger.info("AIM stand-in " + name + " listening on " + ss.getLocalSocketAddress() + ", files in " + fileDir.getAbsolutePath());
		return this;
	}

	public int getPort() {
		return serverSocket.getLocalPort();
	}

	public String getName() {
		return name;
	}

	public File getFileDir() {
		return fileDir;
	}

	/** Closes the listening socket and every connection; the port is free again on return. */
	public synchronized void stop() {
		try {
			if (serverSocket != null) {
				serverSocket.close();
			}
			if (acceptor != null) {
				// the listening socket is only released once the accepting thread has left accept()
				acceptor.join(5000);
			}
		} catch (IOException e) {
			// closing anyway
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		for (Connection c : connections) {
			c.close();
		}
		for (CompletableFuture<AimFrame> f : pending.values()) {
			f.completeExceptionally(new IOException("AIM server stopped"));
		}
		pending.clear();
		logger.info("AIM stand-in " + name + " stopped");
	}

	public Set<String> devices() {
		return new TreeSet<String>(devices.keySet());
	}

	public boolean isRegistered(String device) {
		return devices.containsKey(device);
	}

	/** Registrations under this name are refused from now on. */
	public void deny(String device) {
		denied.add(device);
	}

	/** Called with every frame the hub receives (before it is handled). */
	public void setFrameListener(Consumer<AimFrame> listener) {
		this.frameListener = listener;
	}

	// ---- messages the hub sends to a device --------------------------------------------------

	/** Sends a REQUEST to the device and waits for its REQUEST_ACK_OK / REQUEST_ACK_FAIL. */
	public AimFrame request(String device, String mc, String tc, byte mode, String json, long timeoutMillis) throws Exception {
		return call(device, newFrame(AimFrame.REQUEST, mode, device, mc, tc).body(json), timeoutMillis);
	}

	/** Sends a CONTROL to the device and waits for its CONTROL_ACK_OK / CONTROL_ACK_FAIL. */
	public AimFrame control(String device, String mc, String tc, byte mode, String json, long timeoutMillis) throws Exception {
		return call(device, newFrame(AimFrame.CONTROL, mode, device, mc, tc).body(json), timeoutMillis);
	}

	/** Sends a REPORT to the device; no answer is expected. */
	public void report(String device, String mc, String tc, byte mode, String json) throws IOException {
		connectionOf(device).send(newFrame(AimFrame.REPORT, mode, device, mc, tc).body(json));
	}

	/** Pushes the hub's file (from its folder) to the device and waits for DEPLOY_UPLOAD_ACK_*. */
	public AimFrame pushFile(String device, String fileName, long timeoutMillis) throws Exception {
		AimFrame f = newFrame(AimFrame.DEPLOY_UPLOAD, AimFrame.MODE_NORMAL, device, null, null);
		f.fileName = fileName;
		f.body = Files.readAllBytes(safeFile(fileName).toPath());
		return call(device, f, timeoutMillis);
	}

	/**
	 * Asks the device for a file (DEPLOY_DOWNLOAD) and waits for the answer; the bytes of a
	 * DEPLOY_DOWNLOAD_ACK_OK are stored in the hub's folder under the requested name.
	 */
	public AimFrame pullFile(String device, String fileName, long timeoutMillis) throws Exception {
		AimFrame f = newFrame(AimFrame.DEPLOY_DOWNLOAD, AimFrame.MODE_NORMAL, device, null, null);
		f.fileName = fileName;
		AimFrame ack = call(device, f, timeoutMillis);
		if (ack.protocol == AimFrame.DEPLOY_DOWNLOAD_ACK_OK) {
			Files.write(safeFile(fileName).toPath(), ack.body);
		}
		return ack;
	}

	/** Tells the device about more AIM servers: a JSON array of {"ip","port",...} objects. */
	public void addAim(String device, String jsonArray) throws IOException {
		connectionOf(device).send(newFrame(AimFrame.ADD_AIM, AimFrame.MODE_NORMAL, device, null, null).body(jsonArray));
	}

	/** Tells the device to drop AIM servers: a JSON array of {"ip","port"} objects. */
	public void delAim(String device, String jsonArray) throws IOException {
		connectionOf(device).send(newFrame(AimFrame.DEL_AIM, AimFrame.MODE_NORMAL, device, null, null).body(jsonArray));
	}

	/** Sends the override notice to the device and forgets its registration. */
	public void override(String device) throws IOException {
		Connection c = connectionOf(device);
		devices.remove(device, c);
		c.send(newFrame(AimFrame.REGISTER_ACK_FAIL, AimFrame.MODE_OVERRIDE, device, null, null));
	}

	private AimFrame newFrame(byte protocol, byte mode, String device, String mc, String tc) {
		AimFrame f = new AimFrame(protocol, mode, name, device, newCorrid());
		f.mc = mc;
		f.tc = tc;
		return f;
	}

	private AimFrame call(String device, AimFrame frame, long timeoutMillis) throws Exception {
		Connection c = connectionOf(device);
		CompletableFuture<AimFrame> future = new CompletableFuture<AimFrame>();
		pending.put(frame.corrid, future);
		try {
			c.send(frame);
			return future.get(timeoutMillis, TimeUnit.MILLISECONDS);
		} finally {
			pending.remove(frame.corrid);
		}
	}

	private Connection connectionOf(String device) throws IOException {
		Connection c = devices.get(device);
		if (c == null) {
			throw new IOException("Device[" + device + "] is not registered");
		}
		return c;
	}

	private static String newCorrid() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	/** A file in the hub's folder; names with path parts are refused. */
	private File safeFile(String fileName) throws IOException {
		if (fileName == null || fileName.isEmpty() || fileName.contains("/") || fileName.contains("\\") || fileName.contains("..")) {
			throw new IOException("Illegal file name[" + fileName + "]");
		}
		return new File(fileDir, fileName);
	}

	// ---- connections --------------------------------------------------------------------------

	private void acceptLoop() {
		ServerSocket ss = serverSocket;
		while (!ss.isClosed()) {
			try {
				Socket socket = ss.accept();
				socket.setTcpNoDelay(true);
				Connection c = new Connection(socket);
				connections.add(c);
				Thread t = new Thread(c, "AimServer-conn-" + socket.getPort());
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				if (!ss.isClosed()) {
					logger.log(Level.WARNING, "accept failed", e);
				}
			}
		}
	}

	private void handle(Connection c, AimFrame f) throws IOException {
		Consumer<AimFrame> listener = frameListener;
		if (listener != null) {
			listener.accept(f);
		}
		switch (f.protocol) {
			case AimFrame.REGISTER:
				if (f.mode == AimFrame.MODE_UNREGISTER) {
					devices.remove(f.from, c);
					logger.info(f.from + " unregistered");
				} else {
					register(c, f);
				}
				break;
			case AimFrame.REQUEST:
			case AimFrame.CONTROL:
			case AimFrame.REPORT:
				route(c, f);
				break;
			case AimFrame.DEPLOY_UPLOAD:
				storeFile(c, f);
				break;
			case AimFrame.DEPLOY_DOWNLOAD:
				sendFile(c, f);
				break;
			case AimFrame.ACTIVE:
				break;
			case AimFrame.REQUEST_ACK_OK:
			case AimFrame.REQUEST_ACK_FAIL:
			case AimFrame.CONTROL_ACK_OK:
			case AimFrame.CONTROL_ACK_FAIL:
			case AimFrame.DEPLOY_DOWNLOAD_ACK_OK:
			case AimFrame.DEPLOY_DOWNLOAD_ACK_FAIL:
			case AimFrame.DEPLOY_UPLOAD_ACK_OK:
			case AimFrame.DEPLOY_UPLOAD_ACK_FAIL:
				reply(f);
				break;
			default:
				logger.info("Ignored " + f);
		}
	}

	private void register(Connection c, AimFrame f) throws IOException {
		AimFrame ack = new AimFrame(AimFrame.REGISTER_ACK_OK, AimFrame.MODE_RESTRICT, name, f.from, f.corrid);
		if (f.from.isEmpty() || denied.contains(f.from)) {
			ack.protocol = AimFrame.REGISTER_ACK_FAIL;
			ack.body("Device[" + f.from + "] is not allowed to register");
			c.send(ack);
			return;
		}
		Connection old = devices.put(f.from, c);
		if (old != null && old != c) {
			old.send(new AimFrame(AimFrame.REGISTER_ACK_FAIL, AimFrame.MODE_OVERRIDE, name, f.from, newCorrid()));
			logger.info(f.from + " registered again, the older connection was overridden");
		}
		c.send(ack);
		logger.info(f.from + " registered");
	}

	private void route(Connection c, AimFrame f) throws IOException {
		Connection target = devices.get(f.to);
		if (target == null) {
			if (f.protocol != AimFrame.REPORT) {
				AimFrame fail = new AimFrame(f.protocol == AimFrame.REQUEST ? AimFrame.REQUEST_ACK_FAIL : AimFrame.CONTROL_ACK_FAIL,
						f.mode, name, f.from, f.corrid);
				c.send(fail.body("Device[" + f.to + "] is not registered"));
			}
			return;
		}
		if (f.protocol != AimFrame.REPORT) {
			routes.put(f.corrid, c);
		}
		try {
			target.send(f);
		} catch (IOException e) {
			routes.remove(f.corrid);
			throw e;
		}
	}

	private void reply(AimFrame f) throws IOException {
		CompletableFuture<AimFrame> waiting = pending.remove(f.corrid);
		if (waiting != null) {
			waiting.complete(f);
			return;
		}
		Connection origin = routes.remove(f.corrid);
		if (origin != null) {
			origin.send(f);
		} else {
			logger.info("No one waits for " + f);
		}
	}

	private void storeFile(Connection c, AimFrame f) throws IOException {
		AimFrame ack = new AimFrame(AimFrame.DEPLOY_UPLOAD_ACK_OK, f.mode, name, f.from, f.corrid);
		ack.fileName = f.fileName;
		try {
			Files.write(safeFile(f.fileName).toPath(), f.body);
		} catch (IOException e) {
			ack.protocol = AimFrame.DEPLOY_UPLOAD_ACK_FAIL;
			ack.body(e.getMessage());
		}
		c.send(ack);
	}

	private void sendFile(Connection c, AimFrame f) throws IOException {
		AimFrame ack = new AimFrame(AimFrame.DEPLOY_DOWNLOAD_ACK_OK, f.mode, name, f.from, f.corrid);
		ack.fileName = f.fileName;
		try {
			File file = safeFile(f.fileName);
			if (!file.isFile()) {
				throw new IOException("File[" + f.fileName + "] not found");
			}
			ack.body = Files.readAllBytes(file.toPath());
		} catch (IOException e) {
			ack.protocol = AimFrame.DEPLOY_DOWNLOAD_ACK_FAIL;
			ack.body(e.getMessage());
		}
		c.send(ack);
	}

	private final class Connection implements Runnable {
		private final Socket socket;
		private final OutputStream out;

		Connection(Socket socket) throws IOException {
			this.socket = socket;
			this.out = new BufferedOutputStream(socket.getOutputStream());
		}

		void send(AimFrame f) throws IOException {
			synchronized (out) {
				f.write(out);
			}
		}

		@Override
		public void run() {
			try {
				DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
				while (true) {
					handle(this, AimFrame.read(in));
				}
			} catch (IOException e) {
				// connection closed or unreadable
			} finally {
				close();
			}
		}

		void close() {
			try {
				socket.close();
			} catch (IOException e) {
				// closing anyway
			}
			connections.remove(this);
			for (String device : devices.keySet()) {
				devices.remove(device, this);
			}
			for (Map.Entry<String, Connection> route : routes.entrySet()) {
				if (route.getValue() == this) {
					routes.remove(route.getKey());
				}
			}
		}
	}

	// ---- command line -------------------------------------------------------------------------

	public static void main(String[] args) throws Exception {
		if (args.length < 1) {
			System.err.println("Usage: AimServer <port> [fileDir]");
			System.exit(1);
		}
		AimServer server = new AimServer(Integer.parseInt(args[0]), new File(args.length > 1 ? args[1] : "aim-files"));
		server.setFrameListener(f -> System.out.println("<< " + f + (f.body.length > 0 && f.body.length < 200 ? " " + f.bodyText() : "")));
		server.start();
		System.out.println("AIM stand-in listening on 127.0.0.1:" + server.getPort() + ", type help");
		BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		String line;
		while ((line = console.readLine()) != null) {
			String[] w = line.trim().split("\\s+", 5);
			String[] rest = line.trim().split("\\s+", 3); // addaim/delaim: the server list may hold spaces
			try {
				switch (w[0]) {
					case "devices": System.out.println(server.devices()); break;
					case "request": System.out.println(">> " + server.request(w[1], w[2], w[3], (byte) 1, w[4], 10000).bodyText()); break;
					case "control": System.out.println(">> " + server.control(w[1], w[2], w[3], (byte) 1, w[4], 10000).bodyText()); break;
					case "report": server.report(w[1], w[2], w[3], (byte) 1, w[4]); break;
					case "push": System.out.println(">> " + server.pushFile(w[1], w[2], 60000)); break;
					case "pull": System.out.println(">> " + server.pullFile(w[1], w[2], 60000)); break;
					case "addaim": server.addAim(w[1], rest[2]); break;
					case "delaim": server.delAim(w[1], rest[2]); break;
					case "override": server.override(w[1]); break;
					case "quit": server.stop(); return;
					case "": break;
					default:
						System.out.println("devices | request|control|report <dev> <mc> <tc> <json> | push|pull <dev> <file>"
								+ " | addaim|delaim <dev> <json array> | override <dev> | quit");
				}
			} catch (Exception e) {
				System.out.println("!! " + e);
			}
		}
		// no console (stdin closed): keep serving until the process is stopped
		Thread.currentThread().join();
	}

	@Override
	public String toString() {
		return "AimServer[" + name + "@" + (serverSocket == null ? requestedPort : getPort()) + ", devices=" + new ArrayList<String>(devices.keySet()) + "]";
	}
}
