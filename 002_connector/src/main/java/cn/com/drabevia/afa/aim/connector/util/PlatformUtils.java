package cn.com.drabevia.afa.aim.connector.util;

/**
 * Operating system family of the running JVM: "Linux", "Windows", "Mac", "AIX", "HP-UX", "SunOS",
 * or the os.name itself for anything else.
 */
public class PlatformUtils {

	public static String getOSType() {
		String name = System.getProperty("os.name", "");
		String lower = name.toLowerCase();
		if (lower.startsWith("linux")) {
			return "Linux";
		}
		if (lower.startsWith("windows")) {
			return "Windows";
		}
		if (lower.startsWith("mac")) {
			return "Mac";
		}
		if (lower.startsWith("aix")) {
			return "AIX";
		}
		if (lower.startsWith("hp-ux")) {
			return "HP-UX";
		}
		if (lower.startsWith("sunos") || lower.startsWith("solaris")) {
			return "SunOS";
		}
		return name;
	}
}
