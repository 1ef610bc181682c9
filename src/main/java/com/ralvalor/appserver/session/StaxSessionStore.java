package com.ralvalor.appserver.session;

import java.sql.Connection;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.apache.catalina.core.StandardContext;
import org.apache.catalina.session.JDBCStore;

/**
 * A JDBCStore whose connections come from a DataSource of the web application's JNDI environment,
 * java:comp/env/&lt;dataSourceName&gt;, and whose app column holds the application id given to
 * setName. Like JDBCStore it keeps one connection, and takes a new one after a failure closed it.
 * The table is stax_sessions.sql beside this class.
 */
public class StaxSessionStore extends JDBCStore {

    private String dataSourceName;
    private String applicationId;

    public StaxSessionStore() {
        // JDBCStore.open() connects through this driver instead of loading one by name.
        driver = new DataSourceDriver();
    }

    public void setDataSourceName(String dataSourceName) {
        this.dataSourceName = dataSourceName;
    }

    /**
     * Overrides the name JDBCStore would build; passing null brings that name back.
     */
    public void setName(String applicationId) {
        this.applicationId = applicationId;
    }

    /**
     * The application id; without one, JDBCStore's name built from the engine, host and context.
     */
    @Override
    public String getName() {
        if (applicationId != null) {
            return applicationId;
        }
        return super.getName();
    }

    /**
     * No connection before the context's naming environment exists: JDBCStore.start() asks for
     * one at once, and the manager starts while the context starts, ahead of its naming.
     */
    @Override
    protected Connection getConnection() {
        if (getEnvContext() == null) {
            return null;
        }
        return super.getConnection();
    }

    private Context getEnvContext() {
        // Requires the manager's container to be a StandardContext; any other container fails the
        // cast.
        return ((StandardContext) manager.getContainer()).getNamingContextListener().getEnvContext();
    }

    /**
     * Hands out connections of the context's DataSource, looked up in the context's naming
     * environment (the java:comp/env context) on first use.
     */
    private class DataSourceDriver implements java.sql.Driver {

        private DataSource dataSource;

        @Override
        public Connection connect(String url, Properties info) throws SQLException {
            // Looked up once; every later connection, including one after a failure, reuses the
            // cached DataSource.
            if (dataSource == null) {
                try {
                    // The name is relative to java:comp/env, so "jdbc/sessions" finds
                    // java:comp/env/jdbc/sessions.
                    dataSource = (DataSource) getEnvContext().lookup(dataSourceName);
                } catch (NamingException e) {
                    throw new SQLException("cannot look up java:comp/env/" + dataSourceName, e);
                }
            }
            // The url and info that JDBCStore passes are not used.
            return dataSource.getConnection();
        }

        @Override
        public boolean acceptsURL(String url) {
            // Any URL is accepted because connect ignores it.
            return true;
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
        public Logger getParentLogger() throws SQLFeatureNotSupportedException {
            throw new SQLFeatureNotSupportedException();
        }
    }
}
