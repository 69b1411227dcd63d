/*
 * Encodes and decodes NATP packets in two versions. encode writes a 7-byte header, the trade code,
 * the template code and a zero-filled third 20-byte slot, then each field with version-dependent
 * length prefixes. That body is framed by a 4-byte length prefix and a 4-byte AgreeCrc32 checksum
 * of the body. decode checks the checksum, reads the two codes, then reads fields until only the
 * checksum remains, picking length sizes from the version byte at packet offset 10.
 */
package cn.com.drabevia.afa.natpClient.codec;

import cn.com.drabevia.afa.natpClient.PacketArgs;
import cn.com.drabevia.afa.natpClient.PacketArgs.NatpField;
import cn.com.drabevia.afa.util.AgreeCrc32;
import cn.com.drabevia.afa.util.IntUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * Title:Natp
 * </p>
 * <p>
 * Description: Natp编解码类
 * </p>
 * 
 */

public class Natp
{

	private static final String DEFAULT_ENCODING = "gbk";
	// Natp2版本号：将其转化为二进制表示为00010000
	private final static byte VERSION_2 = 0x10;
	// Natp3版本号：将其转化为二进制表示为00110000
	private final static byte VERSION_3 = 0x30;

	// Crc校验码长度：4byte
	private final static int CRC_LENGTH = 4;

	/**
	 * Natp编码方法,字段解码字符集为默认字符集
	 * 
	 * @param args
	 * @return 编码后的byte[]
	 */
	public static byte[] encode(PacketArgs args)
	{
		return encode(args, null);
	}

	/**
	 * Natp编码方法
	 * 
	 * @param args
	 *            ,字符集encoding
	 * @return 编码后的byte[]
	 */
	public static byte[] encode(PacketArgs args, String encoding)
	{
		byte[] packet = null;

		if (encoding == null)
			encoding = DEFAULT_ENCODING;

		// Any version other than 3, including 2, is encoded with the version-2 byte.
		int protocolNumber = args.getVersion();
		byte protocolVersion;
		if (protocolNumber == 3)
			protocolVersion = VERSION_3;
		else
			protocolVersion = VERSION_2;
		String mc = args.getMc();
		String tc = args.getTc();
		// Twenty NUL chars form the third slot; tc and mc use the platform default charset, while
		// fields use encoding.
		String nc = new String(new byte[20]);

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		// Crc校验数据起始位置
		try
		{
			// The version byte lands at body offset 6, which becomes packet offset 10 after the
			// length prefix, where decode reads it.
			dos.writeByte(0x01);
			dos.writeByte(0x00);
			dos.writeByte(0x00);
			dos.writeByte(0x00);
			dos.writeShort(0x0001);
			dos.writeByte(protocolVersion);

			byte[][] tcmcncBytes = { tc.getBytes(), mc.getBytes(),
					(nc != null) ? nc.getBytes() : new byte[0] };
			for (byte[] bytes : tcmcncBytes)
			{
				byte[] twentyBytes = new byte[20];
				// Codes longer than 20 bytes are cut; shorter ones stay zero-padded.
				System.arraycopy(bytes, 0, twentyBytes, 0,
						(bytes.length > twentyBytes.length) ? twentyBytes.length
								: bytes.length);
				dos.write(twentyBytes);
			}

			List<NatpField> fields = args.getMessages();
			if (fields != null)
				for (NatpField field : fields)
				{

					String name = field.getKey();
					String value = field.getValue();

					writeFieldToStream(dos, name, value, encoding,
							protocolVersion);

				}

			// Crc校验数据结束位置
			byte[] body = baos.toByteArray();
			int crc = AgreeCrc32.calCrc(body);

			// With no fields the body is 7+60=67 bytes, so the packet is 75 bytes and the prefix
			// holds 71: the length counts body and checksum but not the prefix itself.
			packet = new byte[body.length + CRC_LENGTH * 2];
			System.arraycopy(IntUtils.toFourBytes(packet.length - CRC_LENGTH), 0, packet,
					0, CRC_LENGTH);
			System.arraycopy(body, 0, packet, CRC_LENGTH, body.length);

			System.arraycopy(IntUtils.toFourBytes(crc), 0, packet, packet.length
					- CRC_LENGTH, CRC_LENGTH);

		}
		catch (IOException e)
		{
			// Only getBytes can fail here: the encoding is not supported.
			throw new IllegalArgumentException(e);
		}

		return packet;

	}

	/**
	 * Natp解码方法
	 * 
	 * @param packet
	 * @return PacketArgs
	 * @throws NatpCodecException
	 */
	public static PacketArgs decode(byte[] packet) throws NatpCodecException
	{
		PacketArgs args = new PacketArgs();
		int packetLength = packet.length;
		//Natp报文通常至少需要71字节
		if (packetLength < 71)
			throw new NatpCodecException("packet长度少于必要的71byte!");

		// java Client端默认使用大端模式
		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(
				packet));
		dis.mark(packetLength);
		
		try
		{
			// 首先读取Crc校验码并校验
			dis.skipBytes(packetLength - CRC_LENGTH);
			// Offset 4 and length len-8 select the bytes between prefix and checksum, the same
			// range encode checksummed.
			if (dis.readInt() != AgreeCrc32
					.calCrc(packet, CRC_LENGTH, packetLength - CRC_LENGTH * 2))
				throw new NatpCodecException("CRC较验错误!");

			dis.reset();
			// 读取Crc校验码之外的数据
			dis.skipBytes(11);
			// skipBytes(11) passes the prefix and header; trim strips the NUL padding because it
			// drops chars up to space.
			byte[] twentyBytes = new byte[20];
			dis.read(twentyBytes);
			args.setTc(new String(twentyBytes).trim());
			dis.read(twentyBytes);
			args.setMc(new String(twentyBytes).trim());
			dis.read(twentyBytes);

			// 读取natp版本信息，目前可处理natp2与natp3的编解码
			byte natpVersion = packet[10];
			List<NatpField> list = new ArrayList<NatpField>();

			switch (natpVersion)
			{
			case VERSION_2:
				// Version 2 fields carry unsigned 16-bit name and value lengths.
				while (dis.available() > CRC_LENGTH)
				{

					byte[] nameBytes = allocateField(dis, dis.readUnsignedShort());
					dis.read(nameBytes);
					byte[] valueBytes = allocateField(dis, dis.readUnsignedShort());
					dis.read(valueBytes);
					NatpField field = new NatpField(new String(nameBytes,
							DEFAULT_ENCODING), new String(valueBytes,
							DEFAULT_ENCODING));
					list.add(field);

				}
				break;
			case VERSION_3:
				while (dis.available() > CRC_LENGTH)
				{

					// Version 3 uses a one-byte name length and a signed 4-byte value length;
					// allocateField rejects a negative one.
					byte[] nameBytes = allocateField(dis, dis.readUnsignedByte());
					dis.read(nameBytes);
					byte[] valueBytes = allocateField(dis, dis.readInt());
					dis.read(valueBytes);
					NatpField field = new NatpField(new String(nameBytes,
							DEFAULT_ENCODING), new String(valueBytes,
							DEFAULT_ENCODING));
					list.add(field);

				}
				break;
			default:
				throw new NatpCodecException("Natp报文版本设置错误，version:"
						+ natpVersion);
			}
			args.setMessages(list);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			throw new NatpCodecException(e.getMessage());
		}

		return args;

	}

	/*
	 * 按报文中的字段长度分配缓冲区，长度须在剩余数据范围内
	 */
	private static byte[] allocateField(DataInputStream dis, int length)
			throws IOException, NatpCodecException
	{
		// The field must fit before the trailing checksum; with 10 bytes available, a length of 7
		// exceeds 6 and throws. This check lets each following read fill the whole array.
		if (length < 0 || length > dis.available() - CRC_LENGTH)
			throw new NatpCodecException("Natp报文字段长度错误，length:" + length);
		return new byte[length];
	}

	/*
	 * 将Field写入输出流
	 */
	private static void writeFieldToStream(DataOutputStream dos, String name,
			String value, String encoding, byte protocolVersion)
			throws IOException
	{

		byte[] nameBytes;
		byte[] valueBytes;
		nameBytes = name.getBytes(encoding);
		valueBytes = value.getBytes(encoding);

		// These prefix widths match what decode reads: short/short for version 2 and byte/int for
		// version 3.
		if (protocolVersion == VERSION_2)
		{
			dos.writeShort(nameBytes.length);
			dos.write(nameBytes);
			dos.writeShort(valueBytes.length);
			dos.write(valueBytes);
		}
		else if (protocolVersion == VERSION_3)
		{
			dos.writeByte(nameBytes.length);
			dos.write(nameBytes);
			dos.writeInt(valueBytes.length);
			dos.write(valueBytes);
		}

	}

}
