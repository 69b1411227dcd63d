/*
 * Supplies the set of jar or directory URLs that annotation scanning reads.
 */
package cn.com.drabevia.afa.core.annotation;

import java.net.URL;
import java.util.Set;

/**
 * 提供了自定义获取AFA jar列表的入口
 */
public interface IJarFinder {
	Set<URL> find();
}
