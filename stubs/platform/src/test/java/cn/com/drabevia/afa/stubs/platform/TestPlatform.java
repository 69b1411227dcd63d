package cn.com.drabevia.afa.stubs.platform;

import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Scanner;

/** Test helpers: a free loopback port and a copy of core's platform.xml that uses it as adminPort. */
final class TestPlatform {
	private TestPlatform() {
	}

	static int freePort() throws Exception {
		ServerSocket socket = new ServerSocket(0);
		try {
			return socket.getLocalPort();
		} finally {
			socket.close();
		}
	}

	/** Writes platform.xml with the given admin port and points -Dplatform.config.file at it. */
	static File writeConfig(int adminPort) throws Exception {
		InputStream in = TestPlatform.class.getClassLoader().getResourceAsStream("platform.xml");
		String xml = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		in.close();
		xml = xml.replaceFirst("<adminPort>\\d+</adminPort>", "<adminPort>" + adminPort + "</adminPort>");
		File file = File.createTempFile("platform", ".xml");
		file.deleteOnExit();
		Files.write(file.toPath(), xml.getBytes(StandardCharsets.UTF_8));
		System.setProperty("platform.config.file", file.getPath());
		return file;
	}
}
