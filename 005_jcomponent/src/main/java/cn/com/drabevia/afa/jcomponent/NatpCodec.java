/*
 * Converts between NATP packets and either a Natp object or a JavaDict of named values, in both
 * directions. A packet is a 4-byte length prefix, a 7-byte header whose last byte is the protocol
 * version, three 20-byte slots for tc, mc and nc, then name/value fields, and finally a 4-byte CRC
 * of everything between the prefix and the CRC. Encoding takes its version from the environment
 * context property "protocolVersion". Successful decoding writes the received version back there,
 * so an encode that follows in the same context answers in the version it received.
 */
package cn.com.drabevia.afa.jcomponent;

import cn.com.drabevia.afa.svc.holder.EnvContextHolder;
import cn.com.drabevia.afa.svc.javaengine.TCResult;
import cn.com.drabevia.afa.svc.javaengine.context.JavaDict;
import cn.com.drabevia.afa.util.AgreeCrc32;
import cn.com.drabevia.afa.util.IntUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Natp协议编解码工具
 * 
 */
public class NatpCodec {
	/**
	 * These values sit in packet byte 10 and choose the widths of the length fields that come
	 * before each field name and value.
	 */
	static final byte VERSION_2 = 0x10;
	static final byte VERSION_3 = 0x30;
	public static final String DEFAULT_ENCODING = "gbk";
	/**
	 * The width of the trailing checksum; the leading length prefix is also 4 bytes wide.
	 */
	public static final int CRC_LENGTH = 4;

	/**
	 * 编码
	 */
	public static TCResult encode(Natp natp, String encoding) {
		if (encoding == null) {
			return encode(natp, DEFAULT_ENCODING, getProtocolVersion());
		} else {
			return encode(natp, encoding, getProtocolVersion());
		}
	}

	/**
	 * On success the packet is the only element of the result; on failure the NatpException code
	 * becomes the failure code.
	 */
	static TCResult encode(Natp natp, String encoding, byte protocolVersion) {
		if (natp == null) {
			return TCResult.newFailureResult("ERR_AGR", "Natp参数不能为空");
		}
		byte[] packet = null;
		try {
			packet = packFromNatp(natp, encoding, protocolVersion);
		} catch (NatpException e) {
			return TCResult.newFailureResult(e.getCode(), e);
		}
		return TCResult.newSuccessResult(new Object[] { packet });
	}

	static byte[] packFromNatp(Natp natp, String encoding, byte protocolVersion) throws NatpException {
		if (encoding == null) {
			encoding = DEFAULT_ENCODING;
		}
		// Any version other than VERSION_2 is encoded as VERSION_3.
		if (protocolVersion != VERSION_2) {
			protocolVersion = VERSION_3;
		}
		String mc = natp.getMc();
		String tc = natp.getTc();
		String nc = natp.getNc();
		if (mc == null) {
			throw new NatpException("ERR_AGR", "natp对象中的mc不能为空");
		}
		if (tc == null) {
			throw new NatpException("ERR_AGR", "natp对象中的tc不能为空");
		}
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		try {
			// Fixed 7-byte header: 01 00 00 00, the short 1, then the version. After the 4-byte
			// prefix, the version byte lands at packet offset 10, which is where decode reads it.
			dos.writeByte(0x01);
			dos.writeByte(0x00);
			dos.writeByte(0x00);
			dos.writeByte(0x00);
			dos.writeShort(0x0001);
			dos.writeByte(protocolVersion);
			// These three use the platform default charset rather than `encoding`. Their order tc,
			// mc, nc matches the order in which unpackToNatp reads them.
			byte[][] tcmcncBytes = { tc.getBytes(), mc.getBytes(), nc != null ? nc.getBytes() : new byte[0] };

			for (byte[] bytes : tcmcncBytes) {
				// Each value goes into a 20-byte slot: longer values are cut off and shorter ones
				// are padded with zero bytes, so a null nc becomes 20 zeros.
				byte[] twentyBytes = new byte[20];
				System.arraycopy(bytes, 0, twentyBytes, 0,
						bytes.length > twentyBytes.length ? twentyBytes.length : bytes.length);
				dos.write(twentyBytes);
			}
			List<Natp.Field> fields = natp.getFields();
			// Each value of a multi-valued field becomes its own entry that repeats the name.
			for (Natp.Field field : fields) {
				String name = field.getName();
				List<String> values = field.getValues();
				for (String value : values) {
					writeFieldToStream(dos, name, value, encoding, protocolVersion);
				}
			}
			byte[] body = baos.toByteArray();
			// The CRC covers only the body, not the length prefix.
			int crc = AgreeCrc32.calCrc(body);
			// The prefix counts the body plus the CRC but not itself. A packet with no fields has
			// a 67-byte body, so the packet is 75 bytes long and the prefix holds 71.
			byte[] packet = new byte[body.length + 8];
			System.arraycopy(IntUtils.toFourBytes(packet.length - 4), 0, packet, 0, 4);
			System.arraycopy(body, 0, packet, 4, body.length);
			System.arraycopy(IntUtils.toFourBytes(crc), 0, packet, packet.length - CRC_LENGTH, CRC_LENGTH);
			return packet;
		} catch (IOException e) {
			throw new NatpException("ERR_ERRCTL", e.getMessage());
		}
	}

	private static void writeFieldToStream(DataOutputStream dos, String name, String value, String encoding, byte protocolVersion)
			throws IOException, NatpException {
		byte[] nameBytes = name.getBytes(encoding);
		byte[] valueBytes = value.getBytes(encoding);
		// VERSION_2 uses 2-byte lengths for both name and value, so a value longer than 65535
		// bytes is rejected. VERSION_3 uses a 1-byte name length and a 4-byte value length.
		if (protocolVersion == VERSION_2) {
			if (valueBytes.length > 0xFFFF) {
				throw new NatpException("ERR_DATALEN", "packet报文字段长度错误：" + valueBytes.length);
			}
			dos.writeShort(nameBytes.length);
			dos.write(nameBytes);
			dos.writeShort(valueBytes.length);
			dos.write(valueBytes);
		} else if (protocolVersion == VERSION_3) {
			dos.writeByte(nameBytes.length);
			dos.write(nameBytes);
			dos.writeInt(valueBytes.length);
			dos.write(valueBytes);
		}
	}

	/**
	 * 解码
	 */
	public static TCResult decode(byte[] packet, String encoding) {
		if (packet == null) {
			return TCResult.newFailureResult("ERR_AGR", "packet报文不能为空");
		}
		if (encoding == null) {
			encoding = DEFAULT_ENCODING;
		}
		Natp natp = new Natp(null, null, null);
		try {
			unpackToNatp(packet, natp, encoding);
			// The received version is stored only after unpacking succeeds, so a failed decode
			// leaves the context unchanged.
			setProtocolVersion(packet[10]);
		} catch (NatpException e) {
			return TCResult.newFailureResult(e.getCode(), e);
		}
		return TCResult.newSuccessResult(new Object[] { natp });
	}

	static class NatpException extends Exception {
		private static final long serialVersionUID = 5238066363441784551L;
		private String code;

		public NatpException(String code, String message) {
			super(message);
			this.code = code;
		}

		public String getCode() {
			return this.code;
		}
	}

	static void unpackToNatp(byte[] packet, Natp natp, String encoding) throws NatpException {
		int packetLength = packet.length;
		// Shorter packets are rejected before anything is read.
		if (packetLength < 71) {
			throw new NatpException("ERR_DATALEN", "packet报文长度不能小于71byte!");
		}
		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(packet));
		// The mark lets reset return to the start after the CRC has been read from the tail.
		dis.mark(packetLength);
		try {
			dis.skipBytes(packetLength - CRC_LENGTH);
			int crc = dis.readInt();
			// The CRC is recomputed over bytes 4 to length-4, the same range the encoder covered.
			int calCrc = AgreeCrc32.calCrc(packet, 4, packetLength - 8);
			if (crc != calCrc) {
				throw new NatpException("ERR_CRCCTL", "CRC验证错误");
			}
			dis.reset();
			// Skips the 4-byte prefix and the 7-byte header; the prefix value is not compared with
			// the array length.
			dis.skipBytes(4 + 2 + 1 + 4);

			byte[] twentyBytes = new byte[20];
			dis.read(twentyBytes);
			// trim removes the zero padding; these slots are decoded with the default charset.
			natp.setTc(new String(twentyBytes).trim());
			dis.read(twentyBytes);
			natp.setMc(new String(twentyBytes).trim());
			dis.read(twentyBytes);
			natp.setNc(new String(twentyBytes).trim());

			byte natpVersion = packet[10];
			switch (natpVersion) {
			case VERSION_2:
				// Fields are read while more than the CRC bytes remain. Each length is checked
				// before its array is allocated, so a corrupt length raises ERR_DATALEN instead of
				// reading into the CRC.
				while (dis.available() > CRC_LENGTH) {
					int fLength = dis.readUnsignedShort();
					checkFieldLength(dis, fLength);
					byte[] fbytes = new byte[fLength];
					dis.read(fbytes);

					int vLength = dis.readUnsignedShort();
					checkFieldLength(dis, vLength);
					byte[] vbytes = new byte[vLength];
					dis.read(vbytes);

					natp.addField(new String(fbytes, encoding), new String(vbytes, encoding));
				}
				break;
			case VERSION_3:
				while (dis.available() > CRC_LENGTH) {
					// The name length is an unsigned byte (0–255), while the value length is a
					// signed int, so a negative value is caught by checkFieldLength.
					int fLength = dis.readUnsignedByte();
					checkFieldLength(dis, fLength);
					byte[] fbytes = new byte[fLength];
					dis.read(fbytes);

					int vLength = dis.readInt();
					checkFieldLength(dis, vLength);
					byte[] vbytes = new byte[vLength];
					dis.read(vbytes);

					natp.addField(new String(fbytes, encoding), new String(vbytes, encoding));
				}
				break;
			// Any version byte other than the two constants is rejected with ERR_VERSION.
			default:
				throw new NatpException("ERR_VERSION", "协议版本错误， 当前输入的协议为：" + natpVersion);
			}
		} catch (IOException e) {
			e.printStackTrace();
			throw new NatpException("ERR_ERRCTL", e.getMessage());
		}
	}

	private static void checkFieldLength(DataInputStream dis, int length) throws IOException, NatpException {
		// A length may use only the bytes left before the CRC. For example, with 10 bytes
		// available, lengths of 0 to 6 pass.
		if (length < 0 || length > dis.available() - CRC_LENGTH) {
			throw new NatpException("ERR_DATALEN", "packet报文字段长度错误：" + length);
		}
	}
	
	/**
	 * 参数中指定的字符编码encoding
	 */
	public static TCResult encode(JavaDict __RSP__, String encoding) {
		if (encoding == null) {
			return encode(__RSP__, DEFAULT_ENCODING, getProtocolVersion());
		} else {
			return encode(__RSP__, encoding, getProtocolVersion());
		}
	}

	/**
	 * 参数中指定的字符编码encoding
	 */
	static TCResult encode(JavaDict __RSP__, String encoding,byte protocolVersion ) {
		if (__RSP__ == null) {
			return TCResult.newFailureResult("ERR_AGR", "响应参数'__RSP__'不能为空");
		}
		byte[] packet = null;
		try {
			packet = packFromDict(__RSP__,encoding,protocolVersion);
			// The packet is returned through the dict under "__SNDPCK__"; the result itself
			// carries no packet.
			__RSP__.put("__SNDPCK__", packet);
		} catch (NatpException e) {
			return TCResult.newFailureResult(e.getCode(), e);
		}
		return new TCResult(1);
	}

	static byte[] packFromDict(JavaDict dict, String encoding, byte protocolVersion) throws NatpException {
		if (encoding == null) {
			encoding = DEFAULT_ENCODING;
		}
		if (protocolVersion != VERSION_2) {
			protocolVersion = VERSION_3;
		}
		// The header values come from reserved keys, and a missing __MC__ or __TC__ fails later in
		// packFromNatp.
		String mc = dict.getStringItem("__MC__");
		String tc = dict.getStringItem("__TC__");
		String nc = dict.getStringItem("__NC__");
		Natp natp = new Natp(mc, tc, nc);
		// Non-String keys and keys starting with "__" are skipped, so control entries such as
		// __MC__ or __SNDPCK__ are never sent as fields.
		for (Map.Entry<Object, Object> entry : dict.entrySet()) {
			Object nameObj = entry.getKey();
			if (!(nameObj instanceof String)) {
				continue;
			}
			String name = (String) nameObj;
			if (name.startsWith("__")) {
				continue;
			}
			Object valueObj = entry.getValue();
			try {
				writeFieldToNatp(natp, name, valueObj);
			} catch (IOException e) {
				throw new NatpException("ERR_ERRCTL", e.getMessage());
			}
		}
		return packFromNatp(natp, encoding, protocolVersion);
	}

	private static void writeFieldToNatp(Natp natp, String name, Object value) throws IOException {
		// A List is flattened into one field per element, using toString and "" for null. Other
		// non-String values are sent as their toString, or as "" when null.
		if (value instanceof String) {
			natp.addField(name, (String) value);
		} else if (value instanceof List<?>) {
			List<?> list = (List<?>) value;
			for (int i = 0; i < list.size(); i++) {
				writeFieldToNatp(natp, name, list.get(i) == null ? "" : list.get(i).toString());
			}
		} else {
			natp.addField(name, value == null ? "" : value.toString());
		}
	}

	/**
	 * 解码
	 */
	public static TCResult decode(JavaDict __REQ__, String encoding) {
		if (__REQ__ == null) {
			return TCResult.newFailureResult("ERR_AGR", "请求参数'__REQ__'不能为空");
		}
		// The packet must be supplied as a byte[] under "__RCVPCK__".
		Object packetObj = __REQ__.get("__RCVPCK__");
		if (packetObj == null) {
			return TCResult.newFailureResult("ERR_AGR", "'__REQ__'必须包含接收报文'__RCVPCK__'");
		}
		if (packetObj instanceof byte[]) {
			if (encoding == null) {
				encoding = DEFAULT_ENCODING;
			}
			byte[] packet = (byte[]) packetObj;
			try {
				unpackToDict(packet, __REQ__, encoding);
				setProtocolVersion(packet[10]);
			} catch (NatpException e) {
				return TCResult.newFailureResult(e.getCode(), e);
			}
			return new TCResult(1);
		}
		return TCResult.newFailureResult("ERR_DATAFORM", "'__RCVPCK__' 必须是 byte[] 类型");
	}

	static void unpackToDict(byte[] packet, JavaDict dict, String encoding) throws NatpException {
		Natp natp = new Natp(null, null, null);
		unpackToNatp(packet, natp, encoding);

		// Decoded entries are merged into the same dict the caller passed in, next to its existing
		// keys.
		dict.put("__MC__", natp.getMc());
		dict.put("__TC__", natp.getTc());
		if (natp.getNc() != null) {
			dict.put("__NC__", natp.getNc());
		}
		try {
			for (Natp.Field field : natp.getFields()) {
				String name = field.getName();
				List<String> values = field.getValues();
				for (String value : values) {
					writeFieldToDict(dict, name, value);
				}
			}
		} catch (UnsupportedEncodingException e) {
			throw new NatpException("ERR_UNPACKCTL", e.getMessage());
		}
	}

	private static void writeFieldToDict(JavaDict dict, String name, String value) throws UnsupportedEncodingException {
		// Repeated names are gathered into a list. For fields A=x, A=y, A=z the stored value goes
		// "x", then [x, y], then [x, y, z]. If the existing value is neither a String nor a List,
		// it stays as it is and the new value is not stored.
		if (dict.containsKey(name)) {
			Object originalValue = dict.get(name);
			if (originalValue instanceof String) {
				List<String> list = new ArrayList<String>();
				list.add((String) originalValue);
				list.add(value);
				dict.put(name, list);
			} else if (originalValue instanceof List<?>) {
				@SuppressWarnings("unchecked")
				List<String> list = (List<String>) originalValue;
				list.add(value);
			}
		} else {
			dict.put(name, value);
		}
	}

	static byte getProtocolVersion() {
		// The property is stored as an Integer. When it is absent, VERSION_3 is stored as well as
		// returned, so later calls see the same value.
		Integer version = (Integer) EnvContextHolder.getHolder().getContext().getProperty("protocolVersion");
		if (version == null) {
			setProtocolVersion(VERSION_3);
			return VERSION_3;
		} else {
			return version.byteValue();
		}
	}

	static void setProtocolVersion(byte protocolVersion) {
		// The byte is widened to an int, and getProtocolVersion recovers it with byteValue.
		EnvContextHolder.getHolder().getContext().setProperty("protocolVersion", (int) protocolVersion);
	}
}
