/*
 * Finds the names of classes carrying a given annotation by building a fresh AnnotationDB on each
 * call and scanning the given archives for class-level annotations only. Without URLs it scans
 * what the current IJarFinder reports.
 */
package cn.com.drabevia.afa.core.annotation;

import commons.scannotation.AnnotationDB;

import java.net.URL;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AnnotationUtils {

	private static final Logger logger = LoggerFactory.getLogger(AnnotationUtils.class);

	public static Set<String> getAnnotatedClasses(String annotation) {
		return getAnnotatedClasses(annotation, getAFAJarUrls());
	}

	public static Set<String> getAnnotatedClasses(String annotation, URL[] urls) {
		AnnotationDB annotationDB = new AnnotationDB();
		annotationDB.setScanMethodAnnotations(false);
		annotationDB.setScanFieldAnnotations(false);
		annotationDB.setScanParameterAnnotations(false);
		try {
			logger.debug("Scan annotated class: begin");
			annotationDB.scanArchives(urls);
			logger.debug("Scan annotation: end");
		} catch (Exception e) {
			logger.error("Scan annotated[" + annotation + "] class error", e);
			return new HashSet<>();
		}
		// The index is keyed by the annotation's class name; an absent key, like a scan failure
		// above, yields an empty set rather than null.
		Set<String> classes = annotationDB.getAnnotationIndex().get(annotation);
		return classes == null ? new HashSet<String>() : classes;
	}

	private static URL[] getAFAJarUrls() {
		return AFAJarFinderHolder.getJarFinder().find().toArray(new URL[0]);
	}

}
