/*
 * Locates the jars and class directories that annotation scanning reads, through a replaceable
 * IJarFinder held in one static field. setJarFinder installs a custom finder, and getJarFinder
 * creates the built-in one on first use; both lock on the class, so only one default is created.
 * The built-in finder keeps classpath URLs whose path contains afa-. If there are none, it matches
 * files beside the location RuleSetSupport was loaded from. Failing that, it uses that location
 * itself.
 */
package cn.com.drabevia.afa.core.annotation;

import cn.com.drabevia.afa.core.config.loader.rule.RuleSetSupport;
import cn.com.drabevia.afa.util.ResourceUtils;

import commons.scannotation.ClasspathUrlFinder;

import java.io.File;
import java.io.FilenameFilter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 提供了自定义获取AFA jar列表的入口
 */
public class AFAJarFinderHolder {

	/**
	 * Shared by every caller of getJarFinder; stays null until it is set or first requested.
	 */
	private static IJarFinder finder;

	public static synchronized void setJarFinder(IJarFinder finder) {
		AFAJarFinderHolder.finder = finder;
	}

	static synchronized IJarFinder getJarFinder() {
		if (finder == null) {
			finder = new AFAJarFinder();
		}
		return finder;
	}

	private static class AFAJarFinder implements IJarFinder {

		private static final Logger logger = LoggerFactory.getLogger(AFAJarFinder.class);

		private static final String AFA_JAR_PREFIX = "afa-";

		@Override
		public Set<URL> find() {
			Set<URL> afaJarUrls = new HashSet<>();

			try {
				// 找出classpath中包含afa-的jar包

				URL[] allUrls = ClasspathUrlFinder.findClassPaths();
				for (URL url : allUrls) {
					String filePath = url.getFile();
					// The test is on the whole path, so an entry inside a directory whose name
					// contains afa- also matches.
					if (filePath.contains(AFA_JAR_PREFIX)) {
						afaJarUrls.add(url);
					}
				}
			} catch (Throwable e) {
				logger.warn("Cannot find afa jars from classpath, cause: {}", e.getMessage());
			}

			if (afaJarUrls.isEmpty()) {
				// 如果在classpath中没有找到包含afa-的jar包，则在当前jar所在目录中查找，
				// 仍找不到时使用当前jar或类路径

				URL currentJarUrl = ClasspathUrlFinder.findClassBase(RuleSetSupport.class);
				try {
					if (ResourceUtils.isJarURL(currentJarUrl)) {
						currentJarUrl = ResourceUtils.extractJarFileURL(currentJarUrl);
					}

					if (ResourceUtils.isFileURL(currentJarUrl)) {
						File jarDir = ResourceUtils.getFile(currentJarUrl).getParentFile();
						File[] members = jarDir.listFiles(new FilenameFilter() {

							@Override
							public boolean accept(File dir, String name) {
								return name.contains(AFA_JAR_PREFIX);
							}
						});
						if (members != null) {
							for (File member : members) {
								try {
									afaJarUrls.add(member.toURI().toURL());
								} catch (MalformedURLException e) {
								}
							}
						}
					}

				} catch (Exception e) {
					logger.warn("An error occur while searching afa jar: {}", e);
				}

				if (afaJarUrls.isEmpty()) {
					// This is the jar file URL when the extraction above succeeded, otherwise the
					// class base URL as found.
					afaJarUrls.add(currentJarUrl);
				}
			}

			return afaJarUrls;
		}
	}
}
