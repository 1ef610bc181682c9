package com.ralvalor.jdbc;

/**
 * Checks that a data source still works; false makes the data source replace its pool.
 */
interface DataSourceValidator {

	/**
	 * True keeps the current pool.
	 */
	boolean validate(StaxDataSource dataSource);

}
