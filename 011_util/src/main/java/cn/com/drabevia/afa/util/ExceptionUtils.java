package cn.com.drabevia.afa.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ExceptionUtils {
	/**
	 * The throwable with its stack trace and causes, as printStackTrace writes them.
	 */
	public static String toDetailString(Throwable t) {
		StringWriter writer = new StringWriter();
		t.printStackTrace(new PrintWriter(writer));
		return writer.toString();
	}
}
