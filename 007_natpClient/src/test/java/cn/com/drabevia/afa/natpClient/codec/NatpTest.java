/*
 * Tests the Natp codec on packets built from parsed arguments. It covers round trips in versions 2
 * and 3, long field names and values, an unknown character encoding, and the rejection of short,
 * corrupted or wrongly versioned packets. The checks read the layout directly: a 4-byte length
 * that excludes itself, a version byte at offset 10, and a CRC in the last four bytes computed
 * over bytes 4 up to length minus 4.
 */
package cn.com.drabevia.afa.natpClient.codec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import cn.com.drabevia.afa.natpClient.NatpClient;
import cn.com.drabevia.afa.natpClient.PacketArgs;
import cn.com.drabevia.afa.natpClient.PacketArgs.NatpField;
import cn.com.drabevia.afa.util.IntUtils;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class NatpTest
{
	private static PacketArgs args(String... a) throws Exception
	{
		return NatpClient.checkArgs(a);
	}

	private static String fields(PacketArgs p)
	{
		return p.getMessages().toString();
	}

	@Test
	public void encodeDecodeRoundTripsBothVersions() throws Exception
	{
		for (String v : new String[] { "version:2", "version:3" })
		{
			byte[] packet = Natp.encode(args(v, "9000", "m001", "t001", "k1:v1,k2:中文:x"));
			// Version 3 writes 0x30 at offset 10 and version 2 writes 0x10.
			assertEquals(v.endsWith("3") ? 0x30 : 0x10, packet[10]);
			// The header counts every byte after itself, so it equals the packet length minus 4.
			assertEquals(packet.length - 4, IntUtils.toInt(Arrays.copyOf(packet, 4)));
			PacketArgs back = Natp.decode(packet);
			assertEquals("m001", back.getMc());
			assertEquals("t001", back.getTc());
			// The field k2:中文:x must come back unchanged, including its second colon and its
			// non-ASCII text.
			assertEquals("[k1:v1, k2:中文:x]", fields(back));
		}
	}

	@Test
	public void longLengthsDecodeUnsigned() throws Exception
	{
		// The sizes 200 and 40000 exceed 127 and 32767, the signed byte and short maxima, so
		// lengths this large round-trip only if they are decoded as unsigned values.
		char[] name = new char[200];
		Arrays.fill(name, 'n');
		char[] value = new char[40000];
		Arrays.fill(value, 'v');
		PacketArgs a = args("version:3", "9000", "m", "t");
		a.setMessages(Arrays.asList(new NatpField(new String(name), "x")));
		assertEquals(200, Natp.decode(Natp.encode(a)).getMessages().get(0).getKey().length());
		a.setVersion(2);
		a.setMessages(Arrays.asList(new NatpField("k", new String(value))));
		List<NatpField> back = Natp.decode(Natp.encode(a)).getMessages();
		assertEquals(40000, back.get(0).getValue().length());
	}

	@Test(expected = IllegalArgumentException.class)
	public void encodeRejectsAnUnsupportedEncoding() throws Exception
	{
		Natp.encode(args("9000", "m", "t", "k:v"), "no-such-encoding");
	}

	@Test
	public void decodeRejectsShortCorruptAndUnknownVersion() throws Exception
	{
		byte[] packet = Natp.encode(args("9000", "m", "t", "k:v"));
		byte[] corrupt = packet.clone();
		// Flipping one bit in the last byte before the CRC keeps the length valid but makes the
		// CRC comparison fail.
		corrupt[corrupt.length - 5] ^= 1;
		byte[] badVersion = packet.clone();
		// Version byte 0x20 is written and the CRC is then recomputed over the same range, so the
		// unknown version is the only fault decode can find.
		badVersion[10] = 0x20;
		System.arraycopy(IntUtils.toFourBytes(cn.com.drabevia.afa.util.AgreeCrc32.calCrc(badVersion, 4,
				badVersion.length - 8)), 0, badVersion, badVersion.length - 4, 4);
		// The 70-byte zeroed array is the short case, and every case must throw
		// NatpCodecException.
		for (byte[] p : new byte[][] { new byte[70], corrupt, badVersion })
		{
			try
			{
				Natp.decode(p);
				fail();
			}
			catch (NatpCodecException e)
			{
				// expected
			}
		}
	}
}
