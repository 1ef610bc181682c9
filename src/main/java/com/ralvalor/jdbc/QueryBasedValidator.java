/*
 * Checks a data source by borrowing a connection and running one query on it, returning true only
 * if this succeeds.
 */
package com.ralvalor.jdbc;

import java.sql.Connection;
import java.sql.Statement;

class QueryBasedValidator implements DataSourceValidator {

	private String validationQuery;

	QueryBasedValidator(String validationQuery) {
		this.validationQuery = validationQuery;
	}

	@Override
	public boolean validate(StaxDataSource dataSource) {
		boolean isOk = true;
		try {
			Connection conn = dataSource.getConnection();
			try {
				Statement stmt = conn.createStatement();
				stmt.execute(validationQuery);
				stmt.close();
			} finally {
				// Closing in finally returns the connection even when the query throws.
				conn.close();
			}
		} catch (Exception e) {
			isOk = false;
			e.printStackTrace();
		}
		return isOk;
	}

}
