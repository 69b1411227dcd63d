/*
 * Builds and parses a fixed 96-byte binary header made of two magic bytes, a two-byte version, a
 * 20-byte sequence field, an 8-byte channel field and 64 reserved bytes. encode writes the fields
 * in that order and pads or cuts each value's UTF-8 bytes to its width. decode reads the fields
 * back from the offsets below and trims the strings, so a value survives a round trip only if it
 * fits its field.
 */
package cn.com.drabevia.afa.util;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

public class AgreeProtocolHeader {
	public static final byte MAGIC0 = 0x6A;
	public static final byte MAGIC1 = 0x3E;
	public static final String CHARSET = "utf-8";

	private static final short VERSION = 1;
	/**
	 * 2 + 2 + 20 + 8 + 64 = 96, and the offsets 4, 24 and 32 come from adding the widths in this
	 * order.
	 */
	public static final int TOTAL_SIZE = 96;

	private static final int UNIQUESEQ_SIZE = 20;
	private static final int CHANNELNO_SIZE = 8;
	private static final int RESERVED_SIZE = 64;

	private static final int UNIQUESEQ_OFFSET = 4;
	private static final int CHANNELNO_OFFSET = 24;
	private static final int RESERVED_OFFSET = 32;

	private String uniqueSeq;
	private String channelNo;
	private byte[] reservedBytes;

	public AgreeProtocolHeader() {
	}

	public AgreeProtocolHeader(String uniqueSeq, String channelNo) {
		this(uniqueSeq, channelNo, null);
	}

	public AgreeProtocolHeader(String uniqueSeq, String channelNo, byte[] reservedBytes) {
		this.uniqueSeq = uniqueSeq;
		this.channelNo = channelNo;
		this.reservedBytes = reservedBytes;
	}

	public byte[] encode() throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		dos.writeByte(MAGIC0);
		dos.writeByte(MAGIC1);
		dos.writeShort(VERSION);
		writeTo(dos, getBytes(uniqueSeq), UNIQUESEQ_SIZE);
		writeTo(dos, getBytes(channelNo), CHANNELNO_SIZE);
		byte[] reservedBytes = (this.reservedBytes != null) ? this.reservedBytes : new byte[0];
		writeTo(dos, reservedBytes, RESERVED_SIZE);
		return baos.toByteArray();
	}

	/**
	 * Fixed-width write: longer data is cut to wroteLength and shorter data is followed by zero
	 * bytes, so a 5-byte channel gets 3 zero bytes to fill its 8.
	 */
	private void writeTo(OutputStream os, byte[] data, int wroteLength) throws IOException {
		if (data.length > wroteLength) {
			os.write(data, 0, wroteLength);
		} else {
			os.write(data);
			// 写一个长度的空白数据
			os.write(new byte[wroteLength - data.length]);
		}
	}

	public void decode(byte[] packet) throws IOException {
		if (packet == null) {
			throw new IOException("protocol error");
		}
		decode(packet, 0, packet.length);
	}

	public void decode(byte[] packet, int off, int length) throws IOException {
		// The length must be exactly 96 bytes and must fit within the array starting at off.
		if (packet == null || (packet.length - off) < length || off < 0 || length != TOTAL_SIZE) {
			throw new IOException("protocol error");
		}
		if (packet[off] != MAGIC0 || packet[off + 1] != MAGIC1) {
			throw new IOException("protocol error");
		}

		// trim() strips the zero-byte padding written by writeTo, because it removes every leading
		// and trailing character up to U+0020.
		uniqueSeq = new String(packet, off + UNIQUESEQ_OFFSET, UNIQUESEQ_SIZE, CHARSET).trim();
		channelNo = new String(packet, off + CHANNELNO_OFFSET, CHANNELNO_SIZE, CHARSET).trim();
		reservedBytes = new byte[RESERVED_SIZE];
		System.arraycopy(packet, off + RESERVED_OFFSET, reservedBytes, 0, reservedBytes.length);
	}

	public String getUniqueSeq() {
		return uniqueSeq;
	}

	public void setUniqueSeq(String uniqueSeq) {
		this.uniqueSeq = uniqueSeq;
	}

	public String getChannelNo() {
		return channelNo;
	}

	public void setChannelNo(String channelNo) {
		this.channelNo = channelNo;
	}

	public byte[] getReservedBytes() {
		return reservedBytes;
	}

	public void setReservedBytes(byte[] reservedBytes) {
		this.reservedBytes = reservedBytes;
	}

	public static String getString(byte[] bytes) throws UnsupportedEncodingException {
		return new String(bytes, CHARSET).trim();
	}

	/**
	 * A null string becomes an empty array, so encode writes an all-zero field for an unset value.
	 */
	public static byte[] getBytes(String str) throws UnsupportedEncodingException {
		if (str == null) {
			return new byte[0];
		}
		return str.getBytes(CHARSET);
	}
}
