/*
 * Stand-in for the platform Java engine's AppLogger: the trade log. Each trade thread writes to its
 * current log file (named after mc/tc); here every line goes to slf4j prefixed with that file name.
 */
package cn.com.drabevia.afa.svc.javaengine;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class AppLogger {
	private static final Logger logger = LoggerFactory.getLogger(AppLogger.class);
	private static final String DEFAULT_FILE = "afa.log";
	private static final ThreadLocal<String> FILE = new ThreadLocal<String>();

	public enum LogLevel {
		ERROR(1), WARN(2), INFO(3), DEBUG(4), TRACE(5);

		private final int value;

		LogLevel(int value) {
			this.value = value;
		}

		public static LogLevel valueOf(int value) {
			for (LogLevel level : values()) {
				if (level.value == value) {
					return level;
				}
			}
			throw new IllegalArgumentException("No log level " + value);
		}
	}

	private AppLogger() {
	}

	public static void error(String message) {
		log(LogLevel.ERROR, message, null);
	}

	public static void error(Throwable cause) {
		log(LogLevel.ERROR, String.valueOf(cause), cause);
	}

	public static void info(String message) {
		log(LogLevel.INFO, message, null);
	}

	/** Switches this thread's log to the file of mc/tc; returns {previous file, new file}. */
	public static String[] changeLogFile(String mc, String tc) {
		String previous = currentFile();
		String next = mc + "_" + tc + ".log";
		FILE.set(next);
		return new String[] { previous, next };
	}

	/** Back to the default file, when the thread's trade is over. */
	static void resetLogFile() {
		FILE.remove();
	}

	static String currentFile() {
		String file = FILE.get();
		return file == null ? DEFAULT_FILE : file;
	}

	static void log(LogLevel level, String message, Throwable cause) {
		String line = "[" + currentFile() + "] " + message;
		switch (level) {
		case ERROR:
			logger.error(line, cause);
			break;
		case WARN:
			logger.warn(line, cause);
			break;
		case INFO:
			logger.info(line, cause);
			break;
		case DEBUG:
			logger.debug(line, cause);
			break;
		default:
			logger.trace(line, cause);
		}
	}
}
