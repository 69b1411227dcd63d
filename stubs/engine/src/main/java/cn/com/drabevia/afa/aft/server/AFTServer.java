/*
 * Stand-in for the AFT file-transfer server that AFTClient talks to: it serves the files under one
 * root directory on a loopback port (0 = any free port) with the protocol described in AFTClient,
 * one thread per connection. Remote paths are taken relative to the root (a leading "/" too) and
 * may not leave it.
 * Start: java -cp stubs-engine.jar cn.com.drabevia.afa.aft.server.AFTServer ROOT_DIR [PORT]
 */
package cn.com.drabevia.afa.aft.server;

import cn.com.drabevia.afa.aft.client.AFTClient;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

public class AFTServer implements Closeable {
	private final Path root;
	private final ServerSocket serverSocket;

	public AFTServer(String rootDir, int port) throws IOException {
		this.root = Paths.get(rootDir).toAbsolutePath().normalize();
		Files.createDirectories(root);
		this.serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		Thread acceptor = new Thread(new Runnable() {
			@Override
			public void run() {
				accept();
			}
		}, "aft-server-" + getPort());
		acceptor.setDaemon(true);
		acceptor.start();
	}

	public int getPort() {
		return serverSocket.getLocalPort();
	}

	@Override
	public void close() throws IOException {
		serverSocket.close();
	}

	private void accept() {
		while (!serverSocket.isClosed()) {
			try {
				final Socket socket = serverSocket.accept();
				Thread worker = new Thread(new Runnable() {
					@Override
					public void run() {
						serve(socket);
					}
				}, "aft-server-conn");
				worker.setDaemon(true);
				worker.start();
			} catch (IOException e) {
				// closed, or a failed accept: the loop condition decides
			}
		}
	}

	private void serve(Socket socket) {
		try {
			DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
			String op = in.readUTF();
			Path file = root.resolve(in.readUTF().replaceFirst("^/+", "")).resolve(in.readUTF()).normalize();
			if (!file.startsWith(root) || file.equals(root)) {
				reply(out, false, "Remote path is outside the served directory");
			} else if ("PUT".equals(op)) {
				long length = in.readLong();
				Files.createDirectories(file.getParent());
				Files.copy(new AFTClient.Limited(in, length), file, StandardCopyOption.REPLACE_EXISTING);
				reply(out, true, "stored " + root.relativize(file));
			} else if ("GET".equals(op)) {
				if (!Files.isRegularFile(file)) {
					reply(out, false, "No such remote file: " + root.relativize(file));
				} else {
					out.writeBoolean(true);
					out.writeUTF("sending " + root.relativize(file));
					out.writeLong(Files.size(file));
					Files.copy(file, out);
					out.flush();
				}
			} else {
				reply(out, false, "Unknown operation " + op);
			}
		} catch (IOException e) {
			// the peer went away; nothing to answer
		} finally {
			try {
				socket.close();
			} catch (IOException e) {
				// already closed
			}
		}
	}

	private static void reply(DataOutputStream out, boolean ok, String message) throws IOException {
		out.writeBoolean(ok);
		out.writeUTF(message);
		out.flush();
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 1) {
			System.err.println("usage: AFTServer ROOT_DIR [PORT]");
			System.exit(2);
		}
		AFTServer server = new AFTServer(args[0], args.length > 1 ? Integer.parseInt(args[1]) : 0);
		System.out.println("AFT server serving " + server.root + " on 127.0.0.1:" + server.getPort());
		Thread.currentThread().join();
	}
}
