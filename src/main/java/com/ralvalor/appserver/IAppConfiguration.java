/*
 * Declares how an application's realm, resources, web configurations, session data source and
 * application id are read, plus one method that takes a ResourceConfig and returns nothing.
 */
package com.ralvalor.appserver;

import com.ralvalor.appserver.config.RealmConfig;
import com.ralvalor.appserver.config.ResourceConfig;
import com.ralvalor.appserver.config.WebConfig;

import java.util.List;

/**
 * An interface to support getting configuration data for an application.
 */
public interface IAppConfiguration {

    RealmConfig getRealm();

    List<ResourceConfig> getResources();

    void addOrUpdateResource(ResourceConfig resource);

    List<WebConfig> getWebConfigs();

    String getSessionDataSource();

    String getApplicationId();
}
