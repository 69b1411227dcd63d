/*
 * Sends one encoded NATP packet through SocketClient and, when the arguments ask for it, reads
 * back one length-prefixed reply. The shared NATP_RECEIVER reads a 4-byte length, rejects negative
 * lengths and lengths above 128,000,000, and returns the header together with the body. Every
 * IOException is printed to stderr and becomes null.
 */
package cn.com.drabevia.afa.natpClient.io;

import cn.com.drabevia.afa.natpClient.PacketArgs;
import cn.com.drabevia.afa.util.IntUtils;
import cn.com.drabevia.afa.util.SocketClient;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * <p>
 * Title:Client
 * </p>
 * <p>
 * Description: 向Natp服务发送报文，需要时读取一个Natp响应报文
 * </p>
 * 
 */

public class Client
{

	// 连接超时时间：5s
	private static final int CONN_TIMEOUT = 5;

	// 响应报文：4字节长度（不含自身）+ 报文体，返回时保留长度头
	private static final SocketClient.DataReceiver NATP_RECEIVER = new SocketClient.DataReceiver()
	{
		public byte[] receive(DataInputStream dis) throws IOException
		{
			int len = dis.readInt();
			if (len < 0 || len > 128 * 1000 * 1000)
				throw new IOException("Natp response length:" + len);
			// Keeping the header gives the reply the same layout as an encoded packet; for
			// example, len 10 yields 14 bytes with the length first.
			byte[] data = new byte[4 + len];
			System.arraycopy(IntUtils.toFourBytes(len), 0, data, 0, 4);
			dis.readFully(data, 4, len);
			return data;
		}
	};

	/**
	 * 发送报文；args要求返回时读取响应报文并返回，否则或出错时返回null
	 */
	public static byte[] sendPacket(PacketArgs args, byte[] packet)
	{
		try
		{
			// A null receiver is passed when no reply is wanted, so only the packet is written.
			byte[] response = SocketClient.send(args.getHost(), args.getPort(),
					args.getTimeout(), CONN_TIMEOUT, -1, new byte[][] { packet },
					args.isResponse() ? NATP_RECEIVER : null);
			return args.isResponse() ? response : null;
		}
		catch (IOException e)
		{
			System.err.println("Natp exchange with " + args.getHost() + ":"
					+ args.getPort() + " failed: " + e);
			return null;
		}
	}
}
