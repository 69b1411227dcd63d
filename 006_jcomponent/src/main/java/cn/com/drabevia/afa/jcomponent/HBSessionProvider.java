/*
 * Hands out Hibernate sessions from the shared holder, using the default factory when the name is
 * null or empty, and looks up registered entity classes by name.
 */
package cn.com.drabevia.afa.jcomponent;

import cn.com.drabevia.afa.hibernate.HBSessionHolder;

import org.hibernate.Session;

public class HBSessionProvider {
	public static Session getSession(String factoryName) {
		if (factoryName == null || factoryName.isEmpty()) {
			return HBSessionHolder.getHolder().getSession();
		} else {
			return HBSessionHolder.getHolder().getSession(factoryName);
		}
	}

	public static Class<?> getEntityClass(String entityClassName) {
		return HBSessionHolder.getHolder().getHibernate().getEntityClasses().get(entityClassName);
	}
}
