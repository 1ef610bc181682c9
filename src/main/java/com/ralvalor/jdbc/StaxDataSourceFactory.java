package com.ralvalor.jdbc;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.RefAddr;
import javax.naming.Reference;
import javax.naming.spi.ObjectFactory;

import org.apache.tomcat.dbcp.dbcp.BasicDataSource;
import org.apache.tomcat.dbcp.dbcp.BasicDataSourceFactory;

public class StaxDataSourceFactory implements ObjectFactory {

	public static final String DATA_SOURCE_NAME = "reference.name";
	private BasicDataSourceFactory dbcpFactory = new BasicDataSourceFactory();
	private static DatabaseStatusPoller poller;

	@Override
	public Object getObjectInstance(final Object obj, final Name name,
			final Context context, final Hashtable environment)
			throws Exception {
		Reference ref = (Reference) obj;
		// This closure lets StaxDataSource build a fresh pool from the same reference whenever it
		// resets.
		DataSourceFactory factory = new DataSourceFactory() {

			@Override
			public BasicDataSource createDataSource() throws Exception {
				return (BasicDataSource) dbcpFactory
						.getObjectInstance(obj, name, context, environment);
			}
		};

		@SuppressWarnings("unused")
		String dsName = (String) ref.get(DATA_SOURCE_NAME).getContent();

		DataSourceValidator validator = getDataSourceValidator(ref);
		if (validator != null) {
			StaxDataSource staxDS = new StaxDataSource(name, factory,
					validator);
			getPoller().addDataSource(staxDS);
			return staxDS;
		} else {
			return factory.createDataSource();
		}
	}

	private DatabaseStatusPoller getPoller() {
		if (poller == null) {
			poller = new DatabaseStatusPoller();
			Thread th = new Thread(poller, "jdbc-monitor");
			th.setDaemon(true);
			th.start();
		}
		return poller;
	}

	private String getRefValue(final Reference ref, final String name) {
		RefAddr ra = ref.get(name);
		if (ra != null) {
			return ra.getContent().toString();
		} else {
			return null;
		}
	}

	private DataSourceValidator getDataSourceValidator(final Reference ref) {
		String url = getRefValue(ref, "url");
		// Returning null here makes getObjectInstance skip both the wrapper and the poller.
		if (url == null || !url.startsWith("jdbc:stax://")) {
			return null;
		}
		String validationQuery = getRefValue(ref, "validationQuery");
		if (validationQuery == null) {
			// use the default validation query
			// Parse out the database name
			int startIndex = "jdbc:stax://".length();
			int lastIndex = url.indexOf('?');
			if (lastIndex == -1) {
				lastIndex = url.length();
			}
			String dbName = url.substring(startIndex, lastIndex);
			validationQuery = "show table status from `" + dbName + "`";
		}
		return new QueryBasedValidator(validationQuery);
	}

	class DatabaseStatusPoller implements Runnable {

		private Logger logger = Logger.getLogger("stax.jdbc");
		private static final int POLL_SECONDS = 60;
		boolean stopped;
		private List<StaxDataSource> datasources = new ArrayList<StaxDataSource>();

		public void addDataSource(final StaxDataSource ds) {
			synchronized (this) {
				this.datasources.add(ds);
			}
		}

		@Override
		public void run() {
			while (!stopped) {

				try {
					Thread.sleep(1000 * POLL_SECONDS);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				// The second check keeps a stop request made during the sleep from triggering one
				// more sweep.
				if (!stopped) {

					synchronized (this) {
						for (StaxDataSource ds : datasources) {

							// test to see if the datasource is ok
							try {
								// Exceptions are caught per data source so one failing pool does
								// not end the sweep for the rest.
								ds.doBackgroundWork();
							} catch (Exception e) {
								logger.log(Level.INFO,
										"Error validating datasource: " + ds,
										e);
							}
						}
					}
				}
			}

		}
	}
}
