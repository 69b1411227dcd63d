package cn.com.drabevia.afa.stubs.natp;

import cn.com.drabevia.afa.natpClient.PacketArgs;
import cn.com.drabevia.afa.natpClient.codec.Natp;
import cn.com.drabevia.afa.util.IntUtils;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Stands in for a NATP server (a remote host of the bank's trades). Per connection it reads one
 * length-prefixed NATP packet, decodes it with the project's codec (natpClient codec.Natp) and
 * answers with a NATP packet of the same version (v2 or v3) carrying the request's mc, tc and
 * fields. Start: java -cp ... cn.com.drabevia.afa.stubs.natp.NatpServer &lt;port&gt; (0 = any free port).
 */
public class NatpServer implements Closeable, Runnable
{
	private final ServerSocket serverSocket;

	public NatpServer(int port) throws IOException
	{
		serverSocket = new ServerSocket(port);
	}

	public int getPort()
	{
		return serverSocket.getLocalPort();
	}

	public void run()
	{
		while (!serverSocket.isClosed())
		{
			try
			{
				final Socket socket = serverSocket.accept();
				Thread t = new Thread(new Runnable()
				{
					public void run()
					{
						answer(socket);
					}
				}, "natp-server-conn");
				t.setDaemon(true);
				t.start();
			}
			catch (IOException e)
			{
				// closed
			}
		}
	}

	private static void answer(Socket socket)
	{
		try
		{
			DataInputStream dis = new DataInputStream(socket.getInputStream());
			int len = dis.readInt();
			byte[] packet = new byte[4 + len];
			System.arraycopy(IntUtils.toFourBytes(len), 0, packet, 0, 4);
			dis.readFully(packet, 4, len);
			PacketArgs request = Natp.decode(packet);
			PacketArgs response = new PacketArgs();
			// packet[10] is the version byte: 0x30 for NATP3, 0x10 for NATP2
			response.setVersion(packet[10] == 0x30 ? 3 : 2);
			response.setMc(request.getMc());
			response.setTc(request.getTc());
			response.setMessages(request.getMessages());
			OutputStream os = socket.getOutputStream();
			os.write(Natp.encode(response));
			os.flush();
			System.out.println("answered mc=" + request.getMc() + " tc=" + request.getTc()
					+ " fields=" + request.getMessages());
		}
		catch (Exception e)
		{
			System.err.println("NATP request failed: " + e);
		}
		finally
		{
			try
			{
				socket.close();
			}
			catch (IOException e)
			{
				// ignore
			}
		}
	}

	public void close() throws IOException
	{
		serverSocket.close();
	}

	public static void main(String[] args) throws IOException
	{
		NatpServer server = new NatpServer(Integer.parseInt(args[0]));
		System.out.println("NATP stand-in listening on port " + server.getPort());
		server.run();
	}
}
