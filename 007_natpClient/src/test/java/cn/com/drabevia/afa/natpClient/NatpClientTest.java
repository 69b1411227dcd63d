package cn.com.drabevia.afa.natpClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class NatpClientTest
{
	@Test
	public void checkArgsAppliesUsageDefaults() throws Exception
	{
		PacketArgs a = NatpClient.checkArgs(new String[] { "8889", "m001", "t001" });
		assertEquals(3, a.getVersion());
		assertEquals("127.0.0.1", a.getHost());
		assertEquals(8889, a.getPort());
		assertEquals(false, a.isResponse());
		a = NatpClient.checkArgs(new String[] { "version:2", "10.0.0.1", "1", "m", "t", "true" });
		assertEquals(2, a.getVersion());
		assertEquals("10.0.0.1", a.getHost());
		assertEquals(10, a.getTimeout());
		assertTrue(a.isResponse());
	}

	@Test
	public void badArgumentsPrintUsageAndReturnNull() throws Exception
	{
		// Each row is malformed in a different way, ranging from too few arguments to a
		// non-numeric port x80 and an unsupported version 4.
		String[][] bad = { { "1", "m" }, { "version:3", "127.0.0.1", "x80", "m", "t" },
				{ "9000", "m", "t", "a,b:c" }, { "9000", "m", "t", "k:v", "false", "5" },
				{ "version:4", "9000", "m", "t" } };
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// Stdout is captured so the usage text can be checked, and the finally block restores it
		// even when an assertion fails.
		System.setOut(new PrintStream(buf, true));
		try
		{
			for (String[] args : bad)
			{
				// The buffer is cleared for each row, so each check sees only that row's output.
				buf.reset();
				assertNull(NatpClient.exchange(args));
				assertTrue(buf.toString().contains("Usage : java -jar natpClient.jar"));
			}
		}
		finally
		{
			System.setOut(out);
		}
	}
}
