/*
 * Exercises the util helpers: DES and 3DES round trips, the CRC over a slice, a length-prefixed
 * socket exchange with a local peer thread, shell exit codes and logged output, the current
 * process id, and shutdown hook order in a child JVM.
 */
package cn.com.drabevia.afa.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class UtilTest {

	@Test
	public void desAndTripleDesRoundTripStripPadding() throws Exception {
		byte[] data = "hello, 3des".getBytes("UTF-8");
		byte[] key8 = "12345678".getBytes("UTF-8");
		byte[] key24 = "0123456789abcdef01234567".getBytes("UTF-8");
		byte[] des = DesUtils.encrypt(data, key8);
		// The 11 bytes of "hello, 3des" come out as 16, two 8-byte blocks. Decrypting must strip
		// that padding to give back exactly the 11 input bytes.
		assertEquals(16, des.length);
		assertArrayEquals(data, DesUtils.decrypt(des, key8));
		assertArrayEquals(data, DesUtils.decrypt3(DesUtils.encrypt3(data, key24), key24));
	}

	@Test
	public void agreeCrcIsCrc32WithoutFinalXor() {
		byte[] data = "x123456789y".getBytes();
		// Offset 1 and length 9 select "123456789" out of "x123456789y". The next line shows the
		// ranged call matches the whole-array call on the same bytes.
		assertEquals(0x340bc6d9, AgreeCrc32.calCrc(data, 1, 9));
		assertEquals(AgreeCrc32.calCrc("123456789".getBytes()), AgreeCrc32.calCrc(data, 1, 9));
	}

	@Test
	public void socketClientSendsPacketsAndReadsReply() throws Exception {
		final ServerSocket server = new ServerSocket(0);
		// The peer reads one 4-byte length and that many body bytes, then answers with the same
		// length and the body upper-cased, so "ping" becomes "PING".
		Thread peer = new Thread(new Runnable() {
			public void run() {
				try (Socket s = server.accept()) {
					DataInputStream in = new DataInputStream(s.getInputStream());
					byte[] body = new byte[in.readInt()];
					in.readFully(body);
					DataOutputStream out = new DataOutputStream(s.getOutputStream());
					out.writeInt(body.length);
					out.write(new String(body, "UTF-8").toUpperCase().getBytes("UTF-8"));
					out.flush();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		});
		peer.start();
		// The request goes as two arrays: a 4-byte big-endian length of 4 from IntUtils, then the
		// body, matching the peer's readInt and readFully.
		byte[] reply = SocketClient.send("127.0.0.1", server.getLocalPort(), 5, 5, -1,
				new byte[][] { IntUtils.toFourBytes(4), "ping".getBytes("UTF-8") }, new SocketClient.DataReceiver() {
					public byte[] receive(DataInputStream dis) throws IOException {
						byte[] body = new byte[dis.readInt()];
						dis.readFully(body);
						return body;
					}
				});
		// The join is bounded so a stuck peer cannot hang the test.
		peer.join(5000);
		server.close();
		assertEquals("PING", new String(reply, "UTF-8"));
		try {
			// After server.close() nothing listens on that port, so send must throw
			// ConnectionFailedException.
			SocketClient.send("127.0.0.1", server.getLocalPort(), 1, 1, -1, new byte[][] {}, null);
			fail("closed port must refuse");
		} catch (SocketClient.ConnectionFailedException expected) {
		}
	}

	@Test
	public void shellExecutorReturnsExitCodeAndProcessUtilSeesItself() throws Exception {
		// Needs a POSIX sh. The child's exit status 3 must come back as the return value.
		assertEquals(3, ShellExecutor.execute(new String[] { "sh", "-c", "exit 3" }));
		int pid = ProcessUtil.getPid();
		assertTrue(pid > 0);
		assertTrue(ProcessUtil.isAlive(pid));
	}

	@Test
	public void shellExecutorLogsEveryOutputLineInSyncMode() throws Exception {
		PrintStream err = System.err;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		System.setErr(new PrintStream(log, true, "UTF-8")); // slf4j-simple logs to System.err
		try {
			// Ten separate runs, each with the second argument true. Every "line-i" echoed by a
			// child must show up in the captured log.
			for (int i = 0; i < 10; i++) {
				assertEquals(0, ShellExecutor.execute(new String[] { "sh", "-c", "echo line-" + i }, true));
			}
		} finally {
			// Restored in finally so later tests write to the real stderr even after a failure.
			System.setErr(err);
		}
		String logged = log.toString("UTF-8");
		for (int i = 0; i < 10; i++) {
			assertTrue(logged, logged.contains("line-" + i));
		}
	}

	@Test
	public void shutdownHooksRunInDependencyOrderAndTheJvmExits() throws Exception {
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		File out = File.createTempFile("hooks", ".txt");
		// A child JVM on the same classpath runs ShutdownHooksMain, because shutdown hooks only
		// run when a JVM exits.
		Process process = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), ShutdownHooksMain.class.getName())
				.redirectOutput(out).redirectError(ProcessBuilder.Redirect.INHERIT).start();
		try {
			// A false result from waitFor means the child was still running after 30 seconds.
			assertTrue("the JVM must exit", process.waitFor(30, TimeUnit.SECONDS));
			// The expected order puts a after its dependency b, runs b even though its dependency
			// "missing" was never registered, and places c between them.
			assertEquals(Arrays.asList("b", "c", "a"), Files.readAllLines(out.toPath()));
		} finally {
			process.destroyForcibly();
			out.delete();
		}
	}

	/** Registers a before its dependency b, and b depending on an unregistered hook. */
	public static class ShutdownHooksMain {
		/**
		 * main returns right after registering, so the child JVM exits normally and its hooks run.
		 */
		public static void main(String[] args) {
			JVMShutdownUtil.addHook("a", print("a"), "b");
			JVMShutdownUtil.addHook("b", print("b"), "missing");
			JVMShutdownUtil.addHook("c", print("c"));
		}

		private static Runnable print(final String name) {
			return new Runnable() {
				public void run() {
					System.out.println(name);
				}
			};
		}
	}
}
