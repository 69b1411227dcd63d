package cn.com.drabevia.afa.stubs.natp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import cn.com.drabevia.afa.natpClient.NatpClient;
import cn.com.drabevia.afa.natpClient.NatpPackage;
import cn.com.drabevia.afa.natpClient.PacketArgs;
import cn.com.drabevia.afa.natpClient.codec.Natp;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class NatpExchangeTest
{
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();
	private PrintStream stdout;

	@Before
	public void captureOut()
	{
		stdout = System.out;
		System.setOut(new PrintStream(out, true));
	}

	@After
	public void restoreOut()
	{
		System.setOut(stdout);
	}

	private static String[] cmd(String version, int port, String data, String... rest)
	{
		String[] head = { version, "127.0.0.1", String.valueOf(port), "m001", "t001", data };
		String[] all = Arrays.copyOf(head, head.length + rest.length);
		System.arraycopy(rest, 0, all, head.length, rest.length);
		return all;
	}

	private static NatpPackage againstStandIn(String[] args) throws Exception
	{
		NatpServer server = new NatpServer(0);
		Thread t = new Thread(server);
		t.start();
		try
		{
			args[2] = String.valueOf(server.getPort());
			return NatpClient.exchange(args);
		}
		finally
		{
			server.close();
			t.join(2000);
		}
	}

	@Test
	public void v3ExchangeReturnsAndPrintsResponseFields() throws Exception
	{
		NatpPackage req = new NatpPackage();
		req.pack("k1", "v1");
		req.pack("b", Arrays.asList("x", "y"));
		req.pack(Arrays.asList("k2"), Arrays.asList("v:2"));
		assertEquals("k1:v1,b:x,b:y,k2:v:2", req.getData());
		NatpPackage rsp = againstStandIn(cmd("version:3", 0, req.getData(), "true", "5"));
		assertEquals("v1", rsp.unpack("k1", 0));
		assertEquals(Arrays.asList("x", "y"), rsp.unpack("b"));
		assertEquals("y", rsp.unpack("b", 1));
		assertEquals(null, rsp.unpack("b", 2));
		assertEquals("v:2", rsp.unpack("k2", 0));
		assertTrue(out.toString().contains("The trade response message is:"));
		assertTrue(out.toString().contains("k2:v:2"));
	}

	@Test
	public void v2ExchangeReturnsResponseFields() throws Exception
	{
		NatpPackage rsp = againstStandIn(cmd("version:2", 0, "k1:v1,k2:v2", "true", "5"));
		assertEquals("v1", rsp.unpack("k1", 0));
		assertEquals("v2", rsp.unpack("k2", 0));
	}

	/** With "false" the request is sent and no reply is awaited (the peer here never answers). */
	@Test
	public void falseSendsWithoutReadingResponse() throws Exception
	{
		final ServerSocket ss = new ServerSocket(0);
		final BlockingQueue<PacketArgs> got = new ArrayBlockingQueue<PacketArgs>(1);
		Thread peer = new Thread(new Runnable()
		{
			public void run()
			{
				try
				{
					Socket s = ss.accept();
					DataInputStream dis = new DataInputStream(s.getInputStream());
					byte[] packet = new byte[4 + dis.readInt()];
					dis.readFully(packet, 4, packet.length - 4); // decode does not read the length slot
					got.put(Natp.decode(packet));
					s.close();
				}
				catch (Exception e)
				{
					// test fails on the empty queue
				}
			}
		});
		peer.start();
		try
		{
			long start = System.nanoTime();
			NatpPackage rsp = NatpClient.exchange(cmd("version:3", ss.getLocalPort(), "k1:v1", "false"));
			assertNotNull(rsp);
			assertTrue(System.nanoTime() - start < TimeUnit.SECONDS.toNanos(5));
			PacketArgs req = got.poll(5, TimeUnit.SECONDS);
			assertEquals("t001", req.getTc());
			assertEquals("[k1:v1]", req.getMessages().toString());
			assertFalse(out.toString().contains("The trade response message is:"));
		}
		finally
		{
			ss.close();
			peer.join(2000);
		}
	}

	/** A peer that closes without a reply gives the empty package, not an exception or a hang. */
	@Test
	public void noReplyGivesEmptyPackage() throws Exception
	{
		final ServerSocket ss = new ServerSocket(0);
		Thread peer = new Thread(new Runnable()
		{
			public void run()
			{
				try
				{
					ss.accept().close();
				}
				catch (Exception e)
				{
					// closed
				}
			}
		});
		peer.start();
		try
		{
			NatpPackage rsp = NatpClient.exchange(cmd("version:3", ss.getLocalPort(), "k1:v1", "true", "5"));
			assertNotNull(rsp);
			assertFalse(out.toString().contains("The trade response message is:"));
		}
		finally
		{
			ss.close();
			peer.join(2000);
		}
	}
}
