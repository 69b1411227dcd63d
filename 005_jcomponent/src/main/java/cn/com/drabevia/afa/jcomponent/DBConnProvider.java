/*
 * Static helpers that hand out JDBC connections from the platform's Java connection holder, either
 * from its default pool or from a pool picked by name.
 */
package cn.com.drabevia.afa.jcomponent;

import cn.com.drabevia.afa.svc.javaengine.holder.JavaConnsHolder;

import java.sql.Connection;
import java.sql.SQLException;

public class DBConnProvider {

		/**
         * 获取AFA平台配置的javaconn DB连接池连接
         */
        public static Connection getConnection() throws SQLException {
                JavaConnsHolder holder = JavaConnsHolder.getHolder();
                // The holder's result is cast to java.sql.Connection, so a non-Connection value
                // would fail here with a ClassCastException.
                return (Connection) holder.getConnection();
        }

        /**
         * 根据连接池名获取AFA平台配置的javaconn DB连接池连接
         */
        public static Connection getConnection(String poolName) throws SQLException {
                JavaConnsHolder holder = JavaConnsHolder.getHolder();
                // Same cast as the default-pool variant; the pool name is passed through unchanged
                // to the holder.
                return (Connection) holder.getConnection(poolName);
        }
}
