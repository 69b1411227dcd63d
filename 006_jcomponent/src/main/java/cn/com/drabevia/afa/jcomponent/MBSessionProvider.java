/*
 * Same session lookup as the Hibernate provider but for MyBatis; entity lookup checks the
 * registered map first, then falls back to loading the class by name.
 */
package cn.com.drabevia.afa.jcomponent;

import cn.com.drabevia.afa.mybatis.MBSessionHolder;

import org.apache.ibatis.session.SqlSession;

public class MBSessionProvider {
	public static SqlSession getSession(String factoryName) {
		if (factoryName == null || factoryName.isEmpty()) {
			return MBSessionHolder.getHolder().getSession();
		} else {
			return MBSessionHolder.getHolder().getSession(factoryName);
		}
	}

	public static Class<?> getEntityClass(String entityClassName) {
		Class<?> cls = MBSessionHolder.getHolder().getMyBatis().getEntityClasses().get(entityClassName);
		if (cls == null) {
			try {
				// Uses the class loader that loaded the MyBatis object; a class it cannot find
				// yields null rather than an exception.
				cls = MBSessionHolder.getHolder().getMyBatis().getClass().getClassLoader().loadClass(entityClassName);
			} catch (ClassNotFoundException e) {
				return null;
			}
		}
		return cls;
	}
}
