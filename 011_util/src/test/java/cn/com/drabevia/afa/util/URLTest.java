/*
 * Round-trips a URL with an int parameter and an encoded string parameter through toFullString and
 * valueOf, then checks that a missing key gives each typed default.
 */
package cn.com.drabevia.afa.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class URLTest {

	@Test
	public void fullStringParsesBackWithTypedParameters() {
		URL url = new URL("rpc", "127.0.0.1", 9002).addParameter("invocationTimeout", 300000)
				.addParameterIfAbsent("codec", "de fault&x").addParameterIfAbsent("codec", "other");
		URL parsed = URL.valueOf(url.toFullString());
		assertEquals("127.0.0.1:9002", parsed.getAddress());
		assertEquals(300000, parsed.getParameter("invocationTimeout", 1));
		assertEquals("de fault&x", parsed.getParameter("codec", "default"));
		assertEquals(7, parsed.getParameter("absent", 7));
		assertFalse(parsed.getParameter("absent", false));
		assertEquals(url.toFullString(), parsed.toFullString());
	}
}
