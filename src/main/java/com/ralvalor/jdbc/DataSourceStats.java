package com.ralvalor.jdbc;

/**
 * Statements executed against one database: how many, how many failed, and their total time in
 * milliseconds.
 */
public class DataSourceStats implements DataSourceStatsMBean {

	/**
	 * These counters only grow; nothing here resets them.
	 */
	private long statementCount;
	private long errorCount;
	private long totalTime;

	/**
	 * Synchronized so that concurrent statements cannot lose an update to the count, errors or
	 * time.
	 */
	public synchronized void statementExecuted(long millis, boolean error) {
		statementCount++;
		if (error) {
			errorCount++;
		}
		totalTime += millis;
	}

	@Override
	public synchronized long getStatementCount() {
		return statementCount;
	}

	@Override
	public synchronized long getErrorCount() {
		return errorCount;
	}

	@Override
	public synchronized long getTotalTime() {
		return totalTime;
	}

}
