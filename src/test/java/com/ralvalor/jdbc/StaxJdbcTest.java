package com.ralvalor.jdbc;

import static org.junit.Assert.*;

import java.lang.management.ManagementFactory;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.management.ObjectName;
import javax.naming.CompositeName;
import javax.naming.Reference;
import javax.naming.StringRefAddr;
import javax.sql.DataSource;

import org.apache.tomcat.dbcp.dbcp.BasicDataSource;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import callback.CallbackServer;

/** The jdbc:stax driver, its proxies and the validated pool, against the test database. */
public class StaxJdbcTest {

	private CallbackServer callback;

	@Before
	public void startCallback() throws Exception {
		Class.forName("com.ralvalor.jdbc.Driver");
		// Port 0 picks a free port; the empty users string means no logins are set up, since these
		// tests need only connectInfo.
		callback = CallbackServer.start(0, "token", "", "jdbc:mysql://127.0.0.1:3306/");
		Driver.getDatabaseConnectInfoBaseURL = "http://127.0.0.1:" + callback.getPort() + "/connectInfo";
	}

	@After
	public void stopCallback() {
		Driver.getDatabaseConnectInfoBaseURL = null;
		callback.stop();
	}

	/**
	 * Builds the JNDI Reference a container would pass to StaxDataSourceFactory. The driver class
	 * follows the URL: jdbc:stax URLs get the stax Driver, any other gets the MySQL driver. The
	 * tests show that stax URLs yield a StaxDataSource and plain URLs do not. validationQuery is
	 * added only when given, so null leaves the factory's default in place.
	 */
	private static Object createDataSource(String url, String validationQuery) throws Exception {
		Reference ref = new Reference("javax.sql.DataSource");
		ref.add(new StringRefAddr("reference.name", "jdbc/test"));
		ref.add(new StringRefAddr("url", url));
		ref.add(new StringRefAddr("driverClassName", url.startsWith("jdbc:stax") ? Driver.class.getName() : "com.mysql.cj.jdbc.Driver"));
		ref.add(new StringRefAddr("username", "stax"));
		ref.add(new StringRefAddr("password", "stax"));
		if (validationQuery != null) {
			ref.add(new StringRefAddr("validationQuery", validationQuery));
		}
		return new StaxDataSourceFactory().getObjectInstance(ref, new CompositeName("jdbc/test"), null, null);
	}

	private static long stat(String attribute) throws Exception {
		ObjectName name = new ObjectName("com.ralvalor.jdbc:type=DataSourceStats,name=staxtest");
		// The attribute must hold a Long, or the cast fails.
		return (Long) ManagementFactory.getPlatformMBeanServer().getAttribute(name, attribute);
	}

	/** Lends one connection and gives it back, so the pool holds one idle connection. */
	private static void useOnce(DataSource ds) throws SQLException {
		ds.getConnection().close();
	}

	@Test
	public void staxUrlGetsAValidatedPoolThatKeepsWorking() throws Exception {
		StaxDataSource ds = (StaxDataSource) createDataSource("jdbc:stax://staxtest?connectTimeout=5000", null);
		useOnce(ds);
		long statements = stat("StatementCount");
		long errors = stat("ErrorCount");
		// Runs one round of the pool's validation on the calling thread, so its effect can be
		// checked right away.
		ds.doBackgroundWork();
		// the default query (show table status from `staxtest`) ran and passed: the pool is kept
		assertEquals(statements + 1, stat("StatementCount"));
		assertEquals(errors, stat("ErrorCount"));
		assertEquals(1, ds.getNumIdle());
	}

	@Test
	public void plainUrlGetsAPlainPool() throws Exception {
		Object ds = createDataSource("jdbc:mysql://127.0.0.1:3306/staxtest", null);
		assertFalse(ds instanceof StaxDataSource);
		useOnce((DataSource) ds);
	}

	@Test
	public void failedValidationReplacesThePool() throws Exception {
		// The factory builds a plain MySQL pool each time it is called, and the validator always
		// reports failure.
		DataSourceFactory factory = () -> (BasicDataSource) createDataSource("jdbc:mysql://127.0.0.1:3306/staxtest", null);
		StaxDataSource ds = new StaxDataSource(new CompositeName("jdbc/test"), factory, dataSource -> false);
		useOnce(ds);
		assertEquals(1, ds.getNumIdle());
		// A failed validation drops the pool: nothing is left idle or active.
		ds.doBackgroundWork();
		assertEquals(0, ds.getNumIdle() + ds.getNumActive());
		// The next request gets a connection from a fresh pool made by the factory, so one idle
		// connection appears again.
		useOnce(ds);
		assertEquals(1, ds.getNumIdle());
	}

	@Test
	public void badStatementRaisesSQLExceptionAndCountsAnError() throws Exception {
		// The stax URL's sessionVariables reach MySQL, which the select below checks by reading
		// back 7.
		Connection conn = DriverManager.getConnection("jdbc:stax://staxtest?sessionVariables=auto_increment_increment=7", "stax", "stax");
		try {
			Statement stmt = conn.createStatement();
			ResultSet rs = stmt.executeQuery("select @@auto_increment_increment");
			rs.next();
			assertEquals(7, rs.getInt(1));
			// The count is taken just before the failing statement so the check needs exactly one
			// more error.
			long errors = stat("ErrorCount");
			try {
				conn.prepareStatement("select * from no_such_table").executeQuery();
				fail();
			} catch (SQLException e) {
				assertEquals(errors + 1, stat("ErrorCount"));
			}
		} finally {
			conn.close();
		}
	}

	@Test
	public void noCallbackUrlIsAnSQLException() {
		// With no base URL the stax driver cannot look up where the database is, and the failure
		// must surface as an SQLException naming the missing callback URL.
		Driver.getDatabaseConnectInfoBaseURL = null;
		try {
			DriverManager.getConnection("jdbc:stax://staxtest", "stax", "stax");
			fail();
		} catch (SQLException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("no driver callback URL"));
		}
	}
}
