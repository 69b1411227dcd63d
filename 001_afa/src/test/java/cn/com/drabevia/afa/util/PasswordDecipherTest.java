/*
 * Runs PasswordDecipher.main as the command line would, with a mode and then a password, and
 * captures what it prints. Mode "2" decodes the project's Base64 encoding; mode "1" decodes a
 * Base64 string holding a triple-DES cipher under EncipherAndDecipherUtils.DES3_KEY. A missing
 * password or an unknown mode must raise IllegalArgumentException.
 */
package cn.com.drabevia.afa.util;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

import cn.com.drabevia.afa.pwd.decipher.PasswordDecipher;

public class PasswordDecipherTest {

	private static String run(String... args) throws Exception {
		PrintStream original = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Auto-flush is on so every print reaches the buffer, and the finally block puts
		// System.out back even when main throws, as it does in the two rejection tests.
		System.setOut(new PrintStream(out, true, "UTF-8"));
		try {
			PasswordDecipher.main(args);
		} finally {
			System.setOut(original);
		}
		// The assertions compare the whole captured text, so main must print the password alone,
		// with no line break or label.
		return out.toString("UTF-8");
	}

	@Test
	public void decodesBase64AndTripleDesPasswords() throws Exception {
		assertEquals("s3cret-密码", run("2", new Base64().encode("s3cret-密码")));
		byte[] cipher = DesUtils.encrypt3("s3cret".getBytes("UTF-8"), EncipherAndDecipherUtils.DES3_KEY);
		// The mode is passed as " 1 " with spaces, so main has to trim it before choosing the
		// mode.
		assertEquals("s3cret", run(" 1 ", java.util.Base64.getEncoder().encodeToString(cipher)));
	}

	@Test(expected = IllegalArgumentException.class)
	public void rejectsMissingPassword() throws Exception {
		run("2");
	}

	@Test(expected = IllegalArgumentException.class)
	public void rejectsUnknownMode() throws Exception {
		run("3", "abc");
	}
}
