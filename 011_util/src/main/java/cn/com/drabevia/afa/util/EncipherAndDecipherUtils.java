package cn.com.drabevia.afa.util;

/**
 * Decodes configured passwords: version 1 is 3DES, version 2 is Base64 (see {@link Base64}).
 * A 3DES password is the Base64 text of {@link DesUtils#encrypt3(byte[], byte[])} under {@link #DES3_KEY}.
 */
public class EncipherAndDecipherUtils {
	static final byte[] DES3_KEY = "AFA4J-PASSWORD-3DES-KEY!".getBytes(Base64.CHARSET);

	public static String decode3Des(String ciphertext) {
		try {
			byte[] plain = DesUtils.decrypt3(java.util.Base64.getDecoder().decode(ciphertext), DES3_KEY);
			return new String(plain, Base64.CHARSET);
		} catch (Exception e) {
			throw new IllegalArgumentException("Not a 3DES password: " + ciphertext, e);
		}
	}

	public static String decodeBase64(String ciphertext) {
		return new String(java.util.Base64.getDecoder().decode(ciphertext), Base64.CHARSET);
	}
}
