/*
 * Round-trip tests for the utility classes: DES and triple-DES encryption with and without an
 * explicit transformation, encoding and decoding of AgreeProtocolHeader, local network address
 * lookups, and process liveness checks. Each test stands alone and shares no state with the
 * others, so they can run in any order. The address test depends on the host it runs on.
 */
package cn.com.drabevia.afa.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;

import org.junit.Test;

public class AfaUtilTest {

	@Test
	public void desWithExplicitTransformation() throws Exception {
		// The text is exactly 16 bytes, two 8-byte DES blocks, which NoPadding needs; with
		// NoPadding the JCE rejects input whose length is not a multiple of the block size.
		byte[] data = "16 bytes of text".getBytes("UTF-8");
		// DESede takes a 24-byte key, which is three 8-byte DES keys.
		byte[] key24 = "0123456789abcdef01234567".getBytes("UTF-8");
		byte[] cipher = DesUtils.encrypt3(data, key24, "DESede/ECB/NoPadding");
		// The two-argument encrypt3 must give the same cipher bytes as the explicit
		// DESede/ECB/NoPadding transformation for this block-aligned input.
		assertArrayEquals(DesUtils.encrypt3(data, key24), cipher);
		assertArrayEquals(data, DesUtils.decrypt3(cipher, key24, "DESede/ECB/NoPadding"));
		byte[] key8 = "12345678".getBytes("UTF-8");
		assertArrayEquals(data, DesUtils.decrypt(DesUtils.encrypt(data, key8, "DES/ECB/NoPadding"), key8, "DES/ECB/NoPadding"));
	}

	@Test
	public void protocolHeaderRoundTripAndBadMagic() throws Exception {
		// The encoded packet is expected to be exactly TOTAL_SIZE bytes, whatever the lengths of
		// the sequence and channel strings.
		byte[] packet = new AgreeProtocolHeader("SEQ-0001", "CH01", new byte[] { 1, 2 }).encode();
		assertEquals(AgreeProtocolHeader.TOTAL_SIZE, packet.length);
		// The packet is copied into a larger array at offset 3 so the test checks that decode
		// reads from the given offset and length, not from index 0.
		byte[] framed = new byte[packet.length + 3];
		System.arraycopy(packet, 0, framed, 3, packet.length);
		AgreeProtocolHeader header = new AgreeProtocolHeader();
		header.decode(framed, 3, packet.length);
		assertEquals("SEQ-0001", header.getUniqueSeq());
		assertEquals("CH01", header.getChannelNo());
		assertEquals(1, header.getReservedBytes()[0]);
		// Zeroing the first byte breaks the header's leading check bytes, so decode must throw
		// IOException instead of returning a header.
		packet[0] = 0;
		try {
			new AgreeProtocolHeader().decode(packet);
			throw new AssertionError("bad magic accepted");
		} catch (IOException expected) {
		}
	}

	@Test
	public void netAddressLookups() throws Exception {
		assertTrue(NetAddressUtils.isValidIp(NetAddressUtils.getLocalAddress()));
		assertFalse(NetAddressUtils.isValidIp("not-an-ip"));
		assertEquals("127.0.0.1", NetAddressUtils.getIpByNetInterface("lo", "ipv4"));
	}

	@Test
	public void processUtilGuardsUnknownPid() {
		assertTrue(ProcessUtil.isAlive(ProcessUtil.getPid()));
		// A negative pid never names a process, so isAlive must answer false rather than throw.
		assertFalse(ProcessUtil.isAlive(-1));
	}
}
