package com.ralvalor.appserver;

import com.ralvalor.appserver.config.DependencyConfig;
import com.ralvalor.appserver.config.HttpConfig;
import com.ralvalor.appserver.config.ResourceConfig;
import com.ralvalor.appserver.config.ServerParams;

import java.util.List;

/**
 * An interface to support getting configuration data for an application
 * and server.
 *
 */
public interface IAppServerConfiguration {

    /**
     * This method returns the callback Authorization token shared
     * by a server and driver
     */
    String getServerCallbackAuthToken();

    /**
     * Get the url of the server callback service
     */
    String getServerCallbackUrl();

    /**
     * A list of all dependencies including modules.
     */
    List<DependencyConfig> getDependencies();

    /**
     * This method is used to provide the server with a
     * base url for getting information from the driver.
     *
     * @return the url or null if the feature is not enabled
     */
    String getDriverCallbackBaseUrl();

    /**
     * This method is used to get the minimum interval between updates to the driver with server status information
     */
    int getStatusInterval();

    /**
     * Returns the ColdFusion license key or null if this is not a ColdFusion application
     */
    String getColdFusionLicense();

    /**
     * Returns true if the application is in private mode.
     */
    boolean isPrivate();

    /**
     * Returns the application configuration block.
     */
    IAppConfiguration getAppConfiguration();

    /**
     * Returns the resources defined by the server configuration.
     */
    List<ResourceConfig> getServerResources();

    /**
     * Returns the named parameters of the server configuration.
     */
    ServerParams getServerParams();

    /**
     * Returns the http connector configuration.
     */
    HttpConfig getHttpConfig();

    /**
     * Returns true if web contexts reload when their classes change.
     */
    boolean isReloadEnabled();

    /**
     * Returns true if the admin engine is to be started.
     */
    boolean isAdminEngineEnabled();
}
