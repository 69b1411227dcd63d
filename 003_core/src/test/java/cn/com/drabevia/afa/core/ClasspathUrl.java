package cn.com.drabevia.afa.core;

import java.net.URL;

/**
 * Test helper: the classpath root (directory or jar) that holds a class.
 */
final class ClasspathUrl {
	private ClasspathUrl() {
	}

	static URL of(Class<?> clazz) {
		return clazz.getProtectionDomain().getCodeSource().getLocation();
	}
}
