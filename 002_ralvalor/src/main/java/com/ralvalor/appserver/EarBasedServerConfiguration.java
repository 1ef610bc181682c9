package com.ralvalor.appserver;

import com.ralvalor.appserver.config.AppConfig;
import com.ralvalor.appserver.config.AppConfigHelper;
import com.ralvalor.appserver.config.AppConfigParser;
import com.ralvalor.appserver.config.AppServerConfig;
import com.ralvalor.appserver.config.DependencyConfig;
import com.ralvalor.appserver.config.RealmConfig;
import com.ralvalor.appserver.config.ResourceConfig;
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
 * This implementation of IAppServerConfiguration uses the
 * stax extensions to J2EE deployment descriptors along with
 * native serverconfig.xml files to provide a full server configuration.
 *
 */
public class EarBasedServerConfiguration implements IAppServerConfiguration, IAppConfiguration {

    private AppServerConfig appServerConfig;
    private AppConfig appConfig;
    protected static Logger logger = Logger.getLogger(EarBasedServerConfiguration.class.getName());

    private EarBasedServerConfiguration() {
    }

    /**
     * This method loads an application configuration based on a serverconfig.xml
     * stax-application.xml and application.xml.<br/><br/>
     *
     * If the application.xml exists the application is loaded with the
     * J2EE deployment model, otherwise the old stax war deployment model is used.
     *
     * @param serverXmlFile
     * @param staxAppXmlFile
     * @param j2eeAppXmlFile
     * @param environments
     * @return the loaded server configuration
     */
    public static IAppServerConfiguration load(File serverXmlFile, File staxAppXmlFile, File j2eeAppXmlFile, String[] environments) {

        EarBasedServerConfiguration appserverConfig = new EarBasedServerConfiguration();
        AppServerConfigurationLoader loader = appserverConfig.new AppServerConfigurationLoader(appserverConfig);

        // if the j2ee DD is not set we assume the app was developed using
        // the old stax war deployment model


        if (j2eeAppXmlFile != null && j2eeAppXmlFile.exists()) {
            loader.loadV2(serverXmlFile, staxAppXmlFile, j2eeAppXmlFile, environments);
        } else {
            loader.loadV1(serverXmlFile, staxAppXmlFile, environments);
        }

        return appserverConfig;
    }

    public IAppConfiguration getAppConfiguration() {
        return this;
    }

    public RealmConfig getRealm() {
        return appConfig.getRealm();
    }

    public List<ResourceConfig> getResources() {
        return appConfig.getResources();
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

    @Override
    public String getServerCallbackAuthToken() {
        return appServerConfig.getServerCallbackAuthToken();
    }

    @Override
    public String getServerCallbackUrl() {
        return appServerConfig.getServerCallbackUrl();
    }

    @Override
    public List<DependencyConfig> getDependencies() {
        return appConfig.getDependencies();
    }

    @Override
    public String getDriverCallbackBaseUrl() {
        return appServerConfig.getDriverCallbackBaseUrl();
    }

    @Override
    public int getStatusInterval() {
        return appServerConfig.getStatusInterval();
    }

    @Override
    public String getColdFusionLicense() {
        return appServerConfig.getColdFusionLicense();
    }

    @Override
    public boolean isPrivate() {
        return "private".equals(appServerConfig.getSecurityMode());
    }

    private void readAppServerConfig(File configFile) {
        appServerConfig = new AppServerConfig();
        InputStream input = null;
        if (configFile != null && configFile.exists()) {
            try {
                logger.info("loading app config: " + configFile.getAbsolutePath());
                input = new FileInputStream(configFile);
            } catch (FileNotFoundException e) {
            }
        }
        if (input == null) {
            if (configFile != null && !configFile.exists()) {
                logger.log(Level.WARNING, "server config file does not exist: " + configFile.getAbsolutePath());
            }
            input = this.getClass().getResourceAsStream("/conf/appserver.xml");
        }
        try {
            appServerConfig = AppServerConfig.load(input);
        } finally {
            try {
                input.close();
            } catch (IOException ex) {
                logger.log(Level.WARNING, "Error closing config file", ex);
            }
        }
    }

    private class AppServerConfigurationLoader {

        private EarBasedServerConfiguration appserverConfig;

        public AppServerConfigurationLoader(EarBasedServerConfiguration appserverConfig) {
            this.appserverConfig = appserverConfig;
        }

        public void loadV1(File serverXmlFile, File staxAppXmlFile, String[] environments) {
            loadV2(serverXmlFile, staxAppXmlFile, null, environments);
            for (int i = 0; i < environments.length; i++) {
                if (environments[i].equals("run")) {
                    WebConfig config = appserverConfig.appConfig.getWebConfigs().get(0);
                    if (config.getWebUri() == null) {
                        config.setWebUri("/webapp");
                    }
                }
            }
        }

        public void loadV2(File serverXmlFile, File staxAppXmlFile, File j2eeAppXmlFile, String[] environments) {
            appserverConfig.appConfig = new AppConfig();

            if (j2eeAppXmlFile != null && j2eeAppXmlFile.exists()) {
                new AppConfigParser().loadFromApplicationXml(appserverConfig.appConfig, j2eeAppXmlFile.getAbsolutePath());
            }

            AppConfigHelper.load(appserverConfig.appConfig, staxAppXmlFile.getAbsolutePath(), environments, new String[0]);
            appserverConfig.readAppServerConfig(serverXmlFile);
        }
    }
}
