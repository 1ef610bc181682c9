/*
 * Builds one object that answers both application and server configuration queries by delegating
 * to a parsed AppConfig and a parsed AppServerConfig. load chooses a path based on the J2EE
 * descriptor. When that descriptor exists, application.xml is parsed first and the Stax descriptor
 * is applied after it. Otherwise the V1 path runs the same steps without it and may then default
 * the first web module's web-uri. The server XML is read last and falls back to a bundled
 * classpath default when the given file cannot be opened; both fields stay null until load has
 * run, so the getters depend on it.
 */
package com.ralvalor.appserver;

import com.ralvalor.appserver.config.AppConfig;
import com.ralvalor.appserver.config.AppConfigHelper;
import com.ralvalor.appserver.config.AppConfigParser;
import com.ralvalor.appserver.config.AppServerConfig;
import com.ralvalor.appserver.config.DependencyConfig;
import com.ralvalor.appserver.config.HttpConfig;
import com.ralvalor.appserver.config.RealmConfig;
import com.ralvalor.appserver.config.ResourceConfig;
import com.ralvalor.appserver.config.ServerParams;
import com.ralvalor.appserver.config.SessionConfig;
import com.ralvalor.appserver.config.WebConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Class wrapping the Stax application configuration.
 * A Stax application configuration is normally loaded from an external Xml file via a AppConfigParser call.
 */
public class EarBasedServerConfiguration implements IAppServerConfiguration, IAppConfiguration {
    // =========================================================== Fields

    private AppServerConfig appServerConfig;
    /**
     * Filled by the loader before the server config is read; the application-side getters delegate
     * to it.
     */
    private AppConfig appConfig;

    protected static Logger logger = Logger.getLogger(EarBasedServerConfiguration.class.getName());

    /**
     * Private, so instances come only from load, which fills both fields.
     */
    private EarBasedServerConfiguration() {}

    public static IAppServerConfiguration load( File serverXmlFile, File staxAppXmlFile, File j2eeAppXmlFile, String[] environments ) {
        EarBasedServerConfiguration appserverConfig = new EarBasedServerConfiguration();
        // The loader is created as an inner-class instance and is also handed the same object
        // explicitly, whose private fields it writes.
        AppServerConfigurationLoader loader = appserverConfig.new AppServerConfigurationLoader(appserverConfig);
        // The presence of the J2EE descriptor alone selects the V2 path; staxAppXmlFile may still
        // be null.
        if ( j2eeAppXmlFile != null && j2eeAppXmlFile.exists() ) {
            loader.loadV2( serverXmlFile, staxAppXmlFile, j2eeAppXmlFile, environments );
        } else {
            // we're dealing with a V1 application
            loader.loadV1( serverXmlFile, staxAppXmlFile, environments );
        }
        return appserverConfig;
    }

    private class AppServerConfigurationLoader {
        private EarBasedServerConfiguration appserverConfig;

        public AppServerConfigurationLoader( EarBasedServerConfiguration appserverConfig ) {
            this.appserverConfig = appserverConfig;
        }

        public void loadV1(File serverXmlFile, File staxAppXmlFile, String[] environments) {
            // we're dealing with a V1 application
            loadV2( serverXmlFile, staxAppXmlFile, null, environments );
            // Scans every environment name; for each "run" entry, the first web module gets
            // "/webapp" as its web-uri if it had none. get(0) throws IndexOutOfBoundsException if
            // no web module was loaded.
            for ( int i = 0; i < environments.length; i += 1 ) {
                if ( environments[i].equals("run") ) {
                    // default the web-uri of the first web module
                    WebConfig config = appserverConfig.appConfig.getWebConfigs().get(0);
                    if ( config.getWebUri() == null ) {
                        config.setWebUri("/webapp");
                    }
                }
            }
        }

        public void loadV2(File serverXmlFile, File staxAppXmlFile, File j2eeAppXmlFile, String[] environments) {
            // A fresh AppConfig on each load, so data from an earlier load is not mixed in.
            appserverConfig.appConfig = new AppConfig();
            if ( j2eeAppXmlFile != null && j2eeAppXmlFile.exists() ) {
                // Parsed before the Stax descriptor, so settings from stax-application.xml are
                // applied after those from application.xml.
                new AppConfigParser().loadFromApplicationXml(appserverConfig.appConfig, j2eeAppXmlFile.getAbsolutePath());
            }
            if ( staxAppXmlFile != null && staxAppXmlFile.exists() ) {
                AppConfigHelper.load(appserverConfig.appConfig, staxAppXmlFile.getAbsolutePath(), environments, new String[0]);
            }
            // The server config is read last and does not depend on the application descriptors.
            appserverConfig.readAppServerConfig(serverXmlFile);
        }
    }

    // ================================================= Public Methods

    public IAppConfiguration getAppConfiguration() {
        // Returns itself because the class also implements IAppConfiguration; callers get the same
        // object through its application-side interface.
        return this;
    }

    public RealmConfig getRealm() {
        return appConfig.getRealm();
    }

    public List<ResourceConfig> getResources() {
        return appConfig.getResources();
    }

    public void addOrUpdateResource( ResourceConfig resource ) {
        appConfig.addOrUpdateResource(resource);
    }


    public List<WebConfig> getWebConfigs() {
        return appConfig.getWebConfigs();
    }

    public String getApplicationId() {
        return appConfig.getApplicationId();
    }

    public String getSessionDataSource() {
        return appConfig.getSessionDataSource();
    }

    // server properties forwarding

    public SessionConfig getSessionPersistence() {
        // From here on the getters read appServerConfig rather than appConfig.
        return appServerConfig.getSessionPersistence();
    }

    public List<ResourceConfig> getServerResources() {
        return appServerConfig.getResources();
    }

    public String getServerCallbackAuthToken() {
        return appServerConfig.getServerCallbackAuthToken();
    }

    public String getServerCallbackUrl() {
        return appServerConfig.getServerCallbackUrl();
    }

    public List<DependencyConfig> getDependencies() {
        return appConfig.getDependencies();
    }

    public String getDriverCallbackBaseUrl() {
        return appServerConfig.getDriverCallbackBaseUrl();
    }

    public int getStatusInterval() {
        return appServerConfig.getStatusInterval();
    }

    public String getColdFusionLicense() {
        return appServerConfig.getColdFusionLicense();
    }

    public ServerParams getServerParams() {
        return appServerConfig.getServerParams();
    }

    public boolean isAdminEngineEnabled() {
        return appServerConfig.isAdminEngineEnabled();
    }

    public boolean isReloadEnabled() {
        return appServerConfig.isReloadEnabled();
    }

    public HttpConfig getHttpConfig() {
        return appServerConfig.getHttpConfig();
    }

    public boolean isPrivate() {
        // Exact, case-sensitive match: only "private" gives true, and a null mode gives false.
        return "private".equals(appServerConfig.getSecurityMode());
    }

    // ================================================= helper methods

    private void readAppServerConfig( File configFile ) {
        // Assigned before parsing, so the field holds a default object even if
        // AppServerConfig.load throws.
        appServerConfig = new AppServerConfig();
        InputStream input = null;
        // A null or missing file leaves input null, which triggers the bundled default below.
        if (configFile != null && configFile.exists()) {
            try {
                logger.info("loading app config: " + configFile.getAbsolutePath());
                input = new FileInputStream(configFile);
            }
            catch (FileNotFoundException e) {
                // just ignore it, we'll get the default later
            }
        }
        // if no config file could be opened, default to the one in conf/
        if ( input == null ) {
            // Warns only when a named file is absent; a null file switches to the default without
            // a warning.
            if ( configFile != null && ! configFile.exists() ) {
                logger.log(Level.WARNING, "server config file does not exist: " + configFile.getAbsolutePath());
            }
            // getResourceAsStream returns null if the resource is not on the classpath.
            input = getClass().getResourceAsStream("/conf/appserver.xml");

        }
        try {
            appServerConfig = AppServerConfig.load(input);
        } finally {
            try {
                // Closes whichever stream was opened, file or resource, even when parsing fails; a
                // failure to close is only logged.
                input.close();
            } catch (IOException e) {
                logger.log(Level.WARNING, "Error closing config file", e);
            }
        }
    }
}
