package cn.com.drabevia.afa.util;

/**
 * Big-endian conversions between ints and length fields of 2 or 4 bytes.
 */
public class IntUtils {
	public static byte[] toFourBytes(int value) {
		return toBytes(value, 4);
	}

	public static byte[] toBytes(int value, int byteCount) {
		byte[] bytes = new byte[byteCount];
		for (int i = byteCount - 1; i >= 0; i--, value >>>= 8) {
			bytes[i] = (byte) value;
		}
		return bytes;
	}

	/**
	 * Reads the bytes as an unsigned big-endian number, so a 2-byte length never turns negative.
	 */
	public static int toInt(byte[] bytes) {
		int value = 0;
		for (byte b : bytes) {
			value = (value << 8) | (b & 0xFF);
		}
		return value;
	}
}
