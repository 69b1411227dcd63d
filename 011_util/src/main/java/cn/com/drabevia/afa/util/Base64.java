package cn.com.drabevia.afa.util;

import java.nio.charset.Charset;

/**
 * Base64 text form of a string, read back by {@link EncipherAndDecipherUtils#decodeBase64(String)}.
 */
public class Base64 {
	static final Charset CHARSET = Charset.forName("UTF-8");

	public String encode(String plainText) {
		return java.util.Base64.getEncoder().encodeToString(plainText.getBytes(CHARSET));
	}
}
