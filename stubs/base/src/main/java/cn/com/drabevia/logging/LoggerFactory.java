/*
 * Stand-in for the maker's logging facade: hands on to slf4j.
 */
package cn.com.drabevia.logging;

public class LoggerFactory {
	public static Logger getLogger(Class<?> clazz) {
		return new Logger(org.slf4j.LoggerFactory.getLogger(clazz));
	}
}
