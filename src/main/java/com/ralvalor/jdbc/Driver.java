package com.ralvalor.jdbc;

import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;

import javax.management.JMException;
import javax.management.ObjectName;

/**
 * JDBC driver for URLs of the form jdbc:stax://&lt;database&gt;[?props]. The real JDBC URL of the
 * database is the body of GET &lt;getDatabaseConnectInfoBaseURL&gt;/&lt;database&gt;; the props are added
 * to it and the connection is opened through DriverManager. Statements run on the connection are
 * counted in the database's DataSourceStats MBean.
 */
public class Driver implements java.sql.Driver {

	private static final String URL_PREFIX = "jdbc:stax://";

	/**
	 * Base URL of the driver callback that answers the connect info of a database.
	 */
	public static String getDatabaseConnectInfoBaseURL;

	/**
	 * One stats object per database name for the life of the JVM; only getStats touches it, under
	 * the class lock.
	 */
	private static Map<String, DataSourceStats> statsByDatabase = new HashMap<String, DataSourceStats>();

	static {
		try {
			// Loading the class registers it, so Class.forName is enough to make jdbc:stax URLs
			// usable.
			DriverManager.registerDriver(new Driver());
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public Connection connect(String url, Properties info) throws SQLException {
		// Null rather than an exception, so DriverManager can try the other drivers.
		if (!acceptsURL(url)) {
			return null;
		}
		// Must be set before the first connect; a trailing slash gives a double slash in the
		// lookup URL.
		if (getDatabaseConnectInfoBaseURL == null) {
			throw new SQLException("no driver callback URL is set, cannot resolve " + url);
		}
		String database = url.substring(URL_PREFIX.length());
		String props = null;
		int query = database.indexOf('?');
		if (query != -1) {
			props = database.substring(query + 1);
			database = database.substring(0, query);
		}
		String realUrl = getConnectInfo(database);
		if (props != null) {
			realUrl += (realUrl.indexOf('?') == -1 ? "?" : "&") + props;
		}
		// The answered URL must belong to another registered driver; info is passed through
		// unchanged.
		Connection conn = DriverManager.getConnection(realUrl, info);
		return ConnectionProxy.newInstance(getStats(database), conn);
	}

	private String getConnectInfo(String database) throws SQLException {
		// The database name is added without URL encoding.
		String infoUrl = getDatabaseConnectInfoBaseURL + "/" + database;
		try {
			// Every connect makes this HTTP request, and nothing is cached. An error status makes
			// getInputStream throw, which becomes the SQLException below.
			HttpURLConnection http = (HttpURLConnection) new URL(infoUrl).openConnection();
			try (InputStream in = http.getInputStream()) {
				// Trimmed so that a trailing newline in the body does not end up in the JDBC URL.
				return new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
			} finally {
				http.disconnect();
			}
		} catch (IOException e) {
			throw new SQLException("cannot get the connect info of database " + database + " from " + infoUrl, e);
		}
	}

	/**
	 * The database's stats, made and registered as an MBean on its first connection.
	 */
	private static synchronized DataSourceStats getStats(String database) throws SQLException {
		// Synchronized so that two first connections to one database do not both register an MBean
		// under the same name.
		DataSourceStats stats = statsByDatabase.get(database);
		if (stats == null) {
			stats = new DataSourceStats();
			try {
				// The database name goes into the ObjectName unquoted; a name with ',', '=' or ':'
				// is malformed and fails the connection.
				ManagementFactory.getPlatformMBeanServer().registerMBean(stats,
						new ObjectName("com.ralvalor.jdbc:type=DataSourceStats,name=" + database));
			} catch (JMException e) {
				throw new SQLException("cannot register the stats of database " + database, e);
			}
			// Stored only after registration succeeds, so a failed registration is tried again on
			// the next connect.
			statsByDatabase.put(database, stats);
		}
		return stats;
	}

	@Override
	public boolean acceptsURL(String url) {
		return url != null && url.startsWith(URL_PREFIX);
	}

	@Override
	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo[0];
	}

	@Override
	public int getMajorVersion() {
		return 1;
	}

	@Override
	public int getMinorVersion() {
		return 0;
	}

	@Override
	public boolean jdbcCompliant() {
		return false;
	}

	@Override
	public Logger getParentLogger() {
		// Shares StaxDataSource's logger.
		return StaxDataSource.logger;
	}

}
