package com.ralvalor.jdbc;

/**
 * The statement figures of one database, as read over JMX.
 */
public interface DataSourceStatsMBean {

	/**
	 * The MBean suffix on the interface makes DataSourceStats a standard MBean with read-only
	 * attributes StatementCount, ErrorCount and TotalTime.
	 */
	long getStatementCount();

	long getErrorCount();

	long getTotalTime();

}
