/*
 * Opens JDBC connections to named databases described in jdbc.properties on the classpath. When
 * the class loads, it registers the configured driver and builds a map of url, user and password
 * for each url key, stored under the database name. getConn passes these to DriverManager and
 * opens a new connection on each call. reload reloads the shared file and rebuilds the map in
 * place.
 */
package com.cyvolio.sendMail.common;

import com.yq.tool.util.ConfigFileUtil;
import com.yq.tool.util.Util;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

public class JDBCUtil {
	/** Map<数据库标示,Map<jdbc配置项,具体值>> */
	private static final Map<String, Map<String, String>> connectionInfos = new HashMap<String, Map<String, String>>();

	static {
		init();
	}
	
	private static void init() {
		// The file is loaded once and shared through JDBCFileUtil.
		ConfigFileUtil fileUtil = JDBCFileUtil.getJDBCFileUtil();
		String driver = fileUtil.getString(JDBCConfiguration.DRIVER);
		if (Util.isEmpty(driver)) {
			throw new RuntimeException("配置文件没有配置驱动driver！");
		}
		try {
			// Loading the driver class registers it with DriverManager.
			Class.forName(driver);
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
		// Any key containing "url" defines a database named by the part after its first
		// underscore. For example, url_report gives "report", which then reads user_report and
		// password_report. A key with nothing after an underscore names no database and is skipped.
		for (Object k : fileUtil.keySet()) {
			String key = k.toString();
			// The url test is a substring match. Only the second underscore-separated part becomes
			// the name, so url_a_b gives a.
			if (key.indexOf(JDBCConfiguration.URL) >= 0 && key.split("_").length > 1) {
				String db = key.split("_")[1];
				Map<String, String> connectionInfo = new HashMap<String, String>();
				String url = fileUtil.get(key);
				if (Util.isEmpty(url)) {
					throw new RuntimeException("配置文件没有配置数据库" + db + "的" + key);
				}
				connectionInfo.put(JDBCConfiguration.URL, url);
				String user = JDBCConfiguration.USER + "_" + db;
				// The user and password properties are stored without any check.
				connectionInfo.put(JDBCConfiguration.USER, fileUtil.get(user));
				String pwd = JDBCConfiguration.PASSWORD + "_" + db;
				connectionInfo.put(JDBCConfiguration.PASSWORD, fileUtil.get(pwd));
				connectionInfos.put(db, connectionInfo);
			}
		}
	}
	
	/**
	 * Reloads the file first so that init sees the new values; clearing the map drops databases
	 * that are no longer configured.
	 */
	public static void reload() {
		JDBCFileUtil.getJDBCFileUtil().load();
		connectionInfos.clear();
		init();
	}

	/** 获取默认的db的连接 */
	public static Connection get() throws SQLException {
		// Uses the database named default, configured through url_default.
		return getConn(JDBCConfiguration.DEFAULT_DB);
	}

	public static Connection getConn(String db) throws SQLException {
		Map<String, String> connectionInfo = connectionInfos.get(db);
		// An unknown name throws an unchecked RuntimeException, not SQLException.
		if (connectionInfo == null || connectionInfo.size() < 1) {
			throw new RuntimeException("配置文件没有配置数据库" + db + "的连接信息");
		}
		// Each call opens a new connection, which the caller must close.
		Connection conn = DriverManager.getConnection(connectionInfo.get(JDBCConfiguration.URL), connectionInfo.get(JDBCConfiguration.USER), connectionInfo.get(JDBCConfiguration.PASSWORD));
		return conn;
	}

	public static class JDBCConfiguration {
		/** jdbc驱动 */
		public static final String DRIVER = "driver";
		/** jdbc连接url */
		public static final String URL = "url";
		/** jdbc连接用户名 */
		public static final String USER = "user";
		/** jdbc连接密码 */
		public static final String PASSWORD = "password";

		/** 操作默认的db名字 */
		public static final String DEFAULT_DB = "default";
	}

	public static class JDBCFileUtil extends ConfigFileUtil {
		private static JDBCFileUtil fileUtil = null;

		/**
		 * Creates and loads the file on first use, then returns the same instance afterwards.
		 */
		public static JDBCFileUtil getJDBCFileUtil() {
			if (fileUtil == null) {
				fileUtil = new JDBCFileUtil();
				fileUtil.load();
			}
			return fileUtil;
		}

		@Override
		protected String getFile() {
			return "jdbc.properties";
		}

		@Override
		protected boolean isFileInClasspath() {
			return true;
		}
	}
}
