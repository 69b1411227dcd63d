package cn.com.drabevia.afa.jcomponent;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * A TCP peer for one connection on 127.0.0.1 and an ephemeral port; it talks as the given
 * conversation says. close() stops it and rethrows what went wrong on its side.
 */
class LoopbackPeer implements Closeable {
	interface Conversation {
		void talk(DataInputStream in, DataOutputStream out) throws Exception;
	}

	private final ServerSocket server;
	private final Thread thread;
	private volatile Throwable failure;

	LoopbackPeer(final Conversation conversation) throws IOException {
		server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		thread = new Thread(() -> {
			try (Socket socket = server.accept()) {
				socket.setSoTimeout(5000);
				DataOutputStream out = new DataOutputStream(socket.getOutputStream());
				conversation.talk(new DataInputStream(socket.getInputStream()), out);
				out.flush();
			} catch (Throwable e) {
				failure = e;
			}
		}, "LoopbackPeer");
		thread.setDaemon(true);
		thread.start();
	}

	int port() {
		return server.getLocalPort();
	}

	/** Reads one frame: a 4-byte length, then that many bytes. */
	static byte[] readFrame(DataInputStream in) throws IOException {
		byte[] body = new byte[in.readInt()];
		in.readFully(body);
		return body;
	}

	@Override
	public void close() throws IOException {
		// the client may be done before the peer has even taken its connection
		try {
			thread.join(5000);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		server.close();
		if (failure != null) {
			throw new IOException("peer failed", failure);
		}
	}
}
