/*
 * Opens a fresh TCP connection, writes one or more request packets, and can read a reply through a
 * DataReceiver supplied by the caller. Each failure is wrapped according to its phase (connecting,
 * sending or receiving) as a separate IOException subclass. The socket is closed on every path.
 */
package cn.com.drabevia.afa.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

public class SocketClient {
	/**
	 * Both timeouts are in seconds and are multiplied by 1000, and 0 means no timeout. A negative
	 * linger leaves SO_LINGER at its default.
	 */
	public static byte[] send(String host, int port, int soTimeout, int connTimeout, int linger, byte[][] reqPackets, DataReceiver receiver) throws IOException {
		Socket socket = new Socket();
		try {
			socket.connect(new InetSocketAddress(host, port), connTimeout*1000);
		}catch(Exception e) {
			// This socket must be closed here, because the finally block below is not reached on a
			// connect failure.
			try{ 
				socket.close();
			}catch(Exception e2) {
				/* discard close exception. */
			}
			throw new ConnectionFailedException(e);
		}
		// An empty array is returned when no receiver is given.
		byte[] rspPacket = new byte[] {};
		try {
			socket.setSoTimeout(soTimeout*1000);
			if(linger>=0) {
				socket.setSoLinger(true, linger);
			}
			try {
				OutputStream os = new BufferedOutputStream(socket.getOutputStream());
				for(byte[] reqPacket : reqPackets) {
					os.write(reqPacket);
					// Flushing after each packet pushes every packet out before the next one is
					// written.
					os.flush();
				}
			}catch(Exception e) {
				throw new SendFailedException(e);
			}
			if(receiver!=null) {
				try {
					DataInputStream dis = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
					// A read timeout here surfaces as ReceiveFailedException, because the
					// receiver's SocketTimeoutException is caught as an Exception.
					rspPacket = receiver.receive(dis);
				}catch(Exception e) {
					throw new ReceiveFailedException(e);
				}
			}
		}finally {
			socket.close();
		}
		return rspPacket;
	}
	
	public static class ConnectionFailedException extends IOException{
		private static final long serialVersionUID = 1510871499141629280L;

		public ConnectionFailedException(Throwable cause) {
			super(cause);
		}
	}
	
	public static class SendFailedException extends IOException{
		private static final long serialVersionUID = 1510871499141629280L;

		public SendFailedException(Throwable cause) {
			super(cause);
		}
	}
	
	public static class ReceiveFailedException extends IOException{
		private static final long serialVersionUID = 1510871499141629280L;

		public ReceiveFailedException(Throwable cause) {
			super(cause);
		}
	}
	
	/**
	 * The receiver decides the framing, meaning how many bytes to read and when to stop.
	 */
	public static interface DataReceiver{
		public byte[] receive(DataInputStream dis) throws IOException; 
	}
}
