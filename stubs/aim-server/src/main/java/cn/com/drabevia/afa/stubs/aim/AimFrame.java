/*
 * Stand-in for the AIM server's side of the wire: one frame of the AIM protocol (4-byte length,
 * 230-byte header, body), read from and written to a plain socket stream. Big-endian; strings are
 * UTF-8, zero-padded to their field size and trimmed on read.
 */
package cn.com.drabevia.afa.stubs.aim;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class AimFrame {

	public static final int HEADER_LENGTH = 230;

	// protocol bytes
	public static final byte REGISTER = 0x00, REGISTER_ACK_OK = 0x01, REGISTER_ACK_FAIL = 0x02;
	public static final byte DEPLOY_DOWNLOAD = 0x10, DEPLOY_UPLOAD = 0x11, DEPLOY_DOWNLOAD_ACK_OK = 0x12,
			DEPLOY_DOWNLOAD_ACK_FAIL = 0x13, DEPLOY_UPLOAD_ACK_OK = 0x14, DEPLOY_UPLOAD_ACK_FAIL = 0x15;
	public static final byte REQUEST = 0x20, REQUEST_ACK_OK = 0x21, REQUEST_ACK_FAIL = 0x22;
	public static final byte REPORT = 0x30;
	public static final byte CONTROL = 0x40, CONTROL_ACK_OK = 0x41, CONTROL_ACK_FAIL = 0x42;
	public static final byte ACTIVE = 0x50;
	public static final byte ADD_AIM = 0x70, DEL_AIM = 0x73;

	// mode bytes
	public static final byte MODE_RESTRICT = 0, MODE_NORMAL = 1, MODE_UNREGISTER = 2, MODE_OVERRIDE = 3;

	public byte protocol;
	public byte mode;
	public String uuid = "";
	public String from = "";
	public String to = "";
	public String corrid = "";
	public byte needReply = 1;
	public byte region;
	public String mc = "";
	public String tc = "";
	public String reserve = "";
	public String trace = "";
	public String fileName = "";
	public byte[] body = new byte[0];

	public AimFrame() {
	}

	public AimFrame(byte protocol, byte mode, String from, String to, String corrid) {
		this.protocol = protocol;
		this.mode = mode;
		this.from = from;
		this.to = to;
		this.corrid = corrid;
	}

	public String bodyText() {
		return new String(body, StandardCharsets.UTF_8);
	}

	public AimFrame body(String text) {
		this.body = text == null ? new byte[0] : text.getBytes(StandardCharsets.UTF_8);
		return this;
	}

	/** Reads one whole frame; throws EOFException at end of stream. */
	public static AimFrame read(DataInputStream in) throws IOException {
		int length = in.readInt();
		if (length < HEADER_LENGTH) {
			throw new IOException("Illegal frame length " + length);
		}
		byte[] magic = new byte[3];
		in.readFully(magic);
		if (magic[0] != 'A' || magic[1] != 'I' || magic[2] != 'M') {
			throw new IOException("Illegal magic " + Arrays.toString(magic));
		}
		byte version = in.readByte();
		if (version != 1) {
			throw new IOException("Illegal version " + version);
		}
		AimFrame f = new AimFrame();
		f.uuid = readString(in, 4);
		f.protocol = in.readByte();
		f.mode = in.readByte();
		f.from = readString(in, 20);
		f.to = readString(in, 20);
		f.corrid = readString(in, 32);
		f.needReply = in.readByte();
		f.region = in.readByte();
		f.mc = readString(in, 20);
		f.tc = readString(in, 20);
		f.reserve = readString(in, 20);
		f.trace = readString(in, 56);
		f.fileName = readString(in, 30);
		f.body = new byte[length - HEADER_LENGTH];
		in.readFully(f.body);
		return f;
	}

	public void write(OutputStream out) throws IOException {
		DataOutputStream data = new DataOutputStream(out);
		data.writeInt(HEADER_LENGTH + body.length);
		data.write(new byte[] { 'A', 'I', 'M', 1 });
		writeString(data, uuid, 4);
		data.writeByte(protocol);
		data.writeByte(mode);
		writeString(data, from, 20);
		writeString(data, to, 20);
		writeString(data, corrid, 32);
		data.writeByte(needReply);
		data.writeByte(region);
		writeString(data, mc, 20);
		writeString(data, tc, 20);
		writeString(data, reserve, 20);
		writeString(data, trace, 56);
		writeString(data, fileName, 30);
		data.write(body);
		data.flush();
	}

	private static String readString(DataInputStream in, int size) throws IOException {
		byte[] bytes = new byte[size];
		in.readFully(bytes);
		return new String(bytes, StandardCharsets.UTF_8).trim();
	}

	private static void writeString(DataOutputStream out, String value, int size) throws IOException {
		byte[] field = new byte[size];
		if (value != null) {
			byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
			System.arraycopy(bytes, 0, field, 0, Math.min(bytes.length, size));
		}
		out.write(field);
	}

	@Override
	public String toString() {
		return String.format("AimFrame[protocol=0x%02x mode=%d from=%s to=%s corrid=%s mc=%s tc=%s file=%s body=%d bytes]",
				protocol, mode, from, to, corrid, mc, tc, fileName, body.length);
	}
}
