package com.ralvalor.jdbc;

import org.apache.tomcat.dbcp.dbcp.BasicDataSource;

/**
 * Builds a new connection pool; StaxDataSource calls it again when it replaces its pool.
 */
interface DataSourceFactory {

	/**
	 * Each call builds a separate pool.
	 */
	BasicDataSource createDataSource() throws Exception;

}
