/*
 * Sorts URLs by protocol: jar, zip and wsjar count as archive URLs, and file counts as a file URL.
 * Archive URLs are cut at the first "!/" to get the archive's own URL, and file URLs are turned
 * into a File.
 */
package cn.com.drabevia.afa.util;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;

/**
 * Tells jar and file URLs apart and turns them into the jar file's URL or a File.
 */
public class ResourceUtils {
	private static final String JAR_SEPARATOR = "!/";

	public static boolean isJarURL(URL url) {
		String protocol = url.getProtocol();
		return "jar".equals(protocol) || "zip".equals(protocol) || "wsjar".equals(protocol);
	}

	public static boolean isFileURL(URL url) {
		return "file".equals(url.getProtocol());
	}

	/**
	 * "jar:file:/a/b.jar!/c/d" gives "file:/a/b.jar".
	 */
	public static URL extractJarFileURL(URL jarUrl) throws MalformedURLException {
		String file = jarUrl.getFile();
		int separator = file.indexOf(JAR_SEPARATOR);
		// Without "!/" the whole file part is used.
		String jarFile = separator == -1 ? file : file.substring(0, separator);
		try {
			return new URL(jarFile);
		} catch (MalformedURLException e) {
			// When the part before "!/" carries no protocol, as "/a/b.jar" or "a/b.jar", it is
			// read as a file path with a leading slash.
			return new URL("file:" + (jarFile.startsWith("/") ? jarFile : "/" + jarFile));
		}
	}

	public static File getFile(URL url) throws java.io.FileNotFoundException {
		if (!isFileURL(url)) {
			throw new java.io.FileNotFoundException(url + " is not a file in the file system");
		}
		try {
			// toURI decodes percent escapes, so "%20" in a path becomes a space. On a URI syntax
			// error the raw, undecoded file part is used.
			return new File(url.toURI().getSchemeSpecificPart());
		} catch (URISyntaxException e) {
			return new File(url.getFile());
		}
	}
}
