/*
 * Stand-in for the AFT file-transfer client. One TCP connection per transfer to an AFT server (see
 * cn.com.drabevia.afa.aft.server.AFTServer). Request: UTF "PUT" or "GET", UTF remote directory,
 * UTF remote file name, and for PUT the file as a long length and its bytes. Reply: boolean ok,
 * UTF message, and for a good GET the file as a long length and its bytes.
 */
package cn.com.drabevia.afa.aft.client;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class AFTClient {
	private static final int CONNECT_TIMEOUT = 5000;

	private final String host;
	private final int port;

	public AFTClient(String host, int port) {
		this.host = host;
		this.port = port;
	}

	public void put(String localFilePath, String remoteDir, String remoteFileName) throws FileTransferException {
		File local = new File(localFilePath);
		if (!local.isFile()) {
			throw new FileTransferException("Local file not found: " + localFilePath);
		}
		Socket socket = connect(0);
		try {
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
			out.writeUTF("PUT");
			out.writeUTF(remoteDir);
			out.writeUTF(remoteFileName);
			out.writeLong(local.length());
			Files.copy(local.toPath(), out);
			out.flush();
			readStatus(new DataInputStream(new BufferedInputStream(socket.getInputStream())));
		} catch (IOException e) {
			throw new FileTransferException("Upload of " + localFilePath + " to " + host + ":" + port + " failed", e);
		} finally {
			close(socket);
		}
	}

	public void get(String localSaveFile, String remoteDir, String remoteFileName, int timeoutMillis) throws FileTransferException {
		Socket socket = connect(timeoutMillis);
		try {
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
			out.writeUTF("GET");
			out.writeUTF(remoteDir);
			out.writeUTF(remoteFileName);
			out.flush();
			DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
			readStatus(in);
			File target = new File(localSaveFile);
			if (target.getAbsoluteFile().getParentFile() != null) {
				target.getAbsoluteFile().getParentFile().mkdirs();
			}
			Files.copy(new Limited(in, in.readLong()), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			throw new FileTransferException("Download of " + remoteDir + "/" + remoteFileName + " from " + host + ":" + port + " failed", e);
		} finally {
			close(socket);
		}
	}

	private Socket connect(int timeoutMillis) throws FileTransferException {
		Socket socket = new Socket();
		try {
			socket.setSoTimeout(timeoutMillis);
			socket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT);
			return socket;
		} catch (IOException e) {
			close(socket);
			throw new FileTransferException("Cannot connect to the AFT server " + host + ":" + port, e);
		}
	}

	private static void readStatus(DataInputStream in) throws IOException, FileTransferException {
		boolean ok = in.readBoolean();
		String message = in.readUTF();
		if (!ok) {
			throw new FileTransferException(message);
		}
	}

	private static void close(Socket socket) {
		try {
			socket.close();
		} catch (IOException e) {
			// nothing left to do
		}
	}

	/** Reads exactly the announced number of bytes of a file (a PUT's upload, a good GET's reply). */
	public static final class Limited extends InputStream {
		private final InputStream in;
		private long left;

		public Limited(InputStream in, long length) {
			this.in = in;
			this.left = length;
		}

		@Override
		public int read() throws IOException {
			byte[] one = new byte[1];
			return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			if (left <= 0) {
				return -1;
			}
			int n = in.read(b, off, (int) Math.min(len, left));
			if (n < 0) {
				throw new IOException("Connection closed with " + left + " bytes of the file missing");
			}
			left -= n;
			return n;
		}
	}
}
