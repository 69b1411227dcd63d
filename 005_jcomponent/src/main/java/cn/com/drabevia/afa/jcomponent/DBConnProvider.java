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
                // The connection comes from the javaconn pool configured as the default; the named
                // version below picks another pool.
                return holder.getConnection();
        }

        /**
         * 根据连接池名获取AFA平台配置的javaconn DB连接池连接
         */
        public static Connection getConnection(String poolName) throws SQLException {
                JavaConnsHolder holder = JavaConnsHolder.getHolder();
                // Same as the no-argument version, but picks the named pool.
                return holder.getConnection(poolName);
        }
}
