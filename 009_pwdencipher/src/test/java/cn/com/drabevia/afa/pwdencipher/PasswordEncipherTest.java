/*
 * Runs PasswordEncipher.main with stdout redirected to a UTF-8 buffer and checks the printed line.
 * With one argument it prints the Base64 form in quotes, which decodes back to the input; with
 * zero or two arguments it prints a usage line.
 */
package cn.com.drabevia.afa.pwdencipher;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

import cn.com.drabevia.afa.util.EncipherAndDecipherUtils;

public class PasswordEncipherTest {

	private static String run(String... args) throws Exception {
		PrintStream original = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true, "UTF-8"));
		try {
			PasswordEncipher.main(args);
		} finally {
			System.setOut(original);
		}
		// trim removes the trailing line separator, so comparisons see only the text.
		return out.toString("UTF-8").trim();
	}

	@Test
	public void printsBase64CiphertextThatDecodesBack() throws Exception {
		String line = run("p@ss word");
		assertEquals("Ciphertext: \"cEBzcyB3b3Jk\"", line);
		// Index 13 skips the prefix Ciphertext: plus the opening quote, and length minus 1 drops
		// the closing quote, which leaves cEBzcyB3b3Jk.
		assertEquals("p@ss word", EncipherAndDecipherUtils.decodeBase64(line.substring(13, line.length() - 1)));
	}

	@Test
	public void wrongArgumentCountPrintsUsage() throws Exception {
		assertEquals("IllegalArgumentException -- Usage: java -jar password-encipher.jar password", run());
		assertEquals("IllegalArgumentException -- Usage: java -jar password-encipher.jar password", run("a", "b"));
	}
}
