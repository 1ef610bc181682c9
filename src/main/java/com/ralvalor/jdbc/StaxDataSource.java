package com.ralvalor.jdbc;

import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.Name;
import javax.sql.DataSource;

import org.apache.tomcat.dbcp.dbcp.BasicDataSource;

class StaxDataSource implements DataSource {

	static Logger logger = Logger.getLogger("stax.jdbc");

	/**
	 * 1000 * 60 * 30 = 1,800,000 ms; the idle timeout is 300,000 ms.
	 */
	private static long DATASOURCE_TIMEOUT = 1000 * 60 * 30; // 30 minutes
	private static long DATASOURCE_IDLE_TIMEOUT = 1000 * 60 * 5; // 5 minutes
	private volatile BasicDataSource dataSource;
	private DataSourceValidator validator;
	private DataSourceFactory dataSourceFactory;
	private Name name;

	/**
	 * Time of the first connection request since the pool was last created; -1 means none yet.
	 */
	private volatile long activeStartTime = -1;
	private Level DEBUG = Level.FINE;

	// Cache of DataSource methods that are called via reflection
	private static Map<String, Method> java6Methods = new ConcurrentHashMap<String, Method>();

	public StaxDataSource(Name name, DataSourceFactory dataSourceFactory,
			DataSourceValidator validator) throws Exception {
		this.name = name;
		this.dataSourceFactory = dataSourceFactory;
		this.validator = validator;
		resetDataSource();
	}

	/**
	 * The old pool is not closed at once. Borrowed connections belong to it, so it is closed in
	 * the background after they return, and new requests go to the fresh pool. When the new pool
	 * cannot be created, the old one stays in use.
	 */
	private synchronized void resetDataSource() throws Exception {
		BasicDataSource newDataSource = dataSourceFactory.createDataSource();
		if (dataSource != null) {
			logger.log(DEBUG, "Reloading datasource: " + name.toString());
			// Waits up to DATASOURCE_IDLE_TIMEOUT, checking once a second.
			closeDatasourceWhenIdle(dataSource, DATASOURCE_IDLE_TIMEOUT, 1000);
			
		}
		this.dataSource = newDataSource;
		activeStartTime = -1;
	}

	/**
	 * Closes the released datasource in a background thread. It waits up to
	 * timeoutMillis for connections still in use to be returned, checking
	 * every checkIntervalMillis, and after that forces them closed.
	 * 
	 * @param dataSource
	 * @param timeoutMillis
	 * @param checkIntervalMillis
	 */
	private void closeDatasourceWhenIdle(final BasicDataSource dataSource, final long timeoutMillis,
			final long checkIntervalMillis) {
		Thread th = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					long startTime = System.currentTimeMillis();
					while (System.currentTimeMillis() - startTime < timeoutMillis && dataSource.getNumActive() > 0) {
						logger.log(Level.FINER, String.format("waiting for datasource active connections to close [activeCount=%d, name=%s", dataSource.getNumActive(), StaxDataSource.this.name.toString()));			
						Thread.sleep(checkIntervalMillis);
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// Reached after the timeout, once all connections are back, or when the wait
					// is interrupted; the pool is closed in every case.
					if (dataSource.getNumActive() > 0) {
						logger.log(Level.WARNING, String.format("forcing connections closed [activeCount=%d, name=%s", dataSource.getNumActive(), StaxDataSource.this.name.toString()));			
					}
					try {
						dataSource.close();
						logger.log(DEBUG, "datasource closed: " +  StaxDataSource.this.name.toString());
					} catch (SQLException e) {
						logger.log(Level.WARNING, "failed to close datasource: " + StaxDataSource.this.name.toString(), e);			
					}
				}
			}
			
		});
		// Daemon so a pending close never keeps the JVM alive.
		th.setDaemon(true);
		th.start();
		
	}

	public int getNumIdle() {
		return dataSource.getNumIdle();
	}

	public int getNumActive() {
		return dataSource.getNumActive();
	}

	public int getMaxActive() {
		return dataSource.getMaxActive();
	}

	// delegate methods
	@Override
	public Connection getConnection() throws SQLException {
		// The first request after the pool is created or reset starts the active clock.
		if (activeStartTime < 0) {
			activeStartTime = System.currentTimeMillis();
		}
		return dataSource.getConnection();
	}

	@Override
	public Connection getConnection(String username, String password)
			throws SQLException {
		if (activeStartTime < 0) {
			activeStartTime = System.currentTimeMillis();
		}
		return dataSource.getConnection(username, password);
	}

	@Override
	public int getLoginTimeout() throws SQLException {
		return dataSource.getLoginTimeout();
	}

	@Override
	public PrintWriter getLogWriter() throws SQLException {
		return dataSource.getLogWriter();
	}

	@Override
	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		return (Boolean)invoke("isWrapperFor", new Class[] { Class.class }, iface);
	}

	@Override
	public void setLoginTimeout(int seconds) throws SQLException {
		dataSource.setLoginTimeout(seconds);
	}

	@Override
	public void setLogWriter(PrintWriter out) throws SQLException {
		dataSource.setLogWriter(out);
	}

	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException {
		return (T) invoke("unwrap", new Class[] { Class.class }, iface);
	}


	@Override
	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		return logger;
	}

	private BasicDataSource getRawDataSource() {
		return dataSource;
	}


	public void doBackgroundWork() {
		try {
			validateDataSource();
			// Reset the connection pool if it's been active too long (nor sure
			// if this will really be helpful)
			synchronized (this) {
				// A pool holding no connections clears the clock, so idle time never counts
				// towards DATASOURCE_TIMEOUT.
				if (dataSource.getNumActive() + dataSource.getNumIdle() == 0) {
					// if there are no connections active - reset the start time
					activeStartTime = -1;
				}
				if (activeStartTime > 0) {
					// it currently has active connections
					long activeTime = System.currentTimeMillis() - activeStartTime;
					// if the datasource has been in use for too long, reset it
					if (activeTime > DATASOURCE_TIMEOUT) {
						resetDataSource();
					}
				}
			}
		} catch (Throwable th) {
			logger.log(Level.WARNING, "error doing backaground task", th);
		}

	}

	private void validateDataSource() {
		// Reload the datasource if the validator can not successfully
		// run its query
		int currentConnectionCount = dataSource.getNumActive()
				+ dataSource.getNumIdle();
		// Validation runs only on a pool that has lent a connection and still holds some; a failed
		// query replaces the pool.
		if (activeStartTime > 0  && currentConnectionCount > 0
				&& validator != null && !validator.validate(this)) {
			try {
				resetDataSource();
			} catch (Exception e) {
				logger.log(Level.WARNING, "failed to reset datasource: "
						+ name.toString(), e);
			}
		}
	}

	private Object invoke(String methodName, Class[] paramTypes,
			Object... args) throws SQLException {
		try {
			// The cache is static and keyed by method name only, so it is shared by every
			// instance.
			Method m = java6Methods.get(methodName);
			if (m == null) {
				m = dataSource.getClass().getMethod(methodName, paramTypes);
				if (m == null) {
					throw new SQLException("unsupported method: " + methodName);
				}
				java6Methods.put(methodName, m);
			}
			return m.invoke(dataSource, args);
		} catch (SecurityException e) {
			throw new SQLException(e.getMessage());
		} catch (NoSuchMethodException e) {
			throw new SQLException(e.getMessage());
		} catch (IllegalArgumentException e) {
			throw new SQLException(e.getMessage());
		} catch (IllegalAccessException e) {
			throw new SQLException(e.getMessage());
		} catch (InvocationTargetException e) {
			throw new SQLException(e.getTargetException().getMessage(), e.getTargetException());
		}
	}

	@Override
	public String toString() {
		return name.toString();
	}
}
