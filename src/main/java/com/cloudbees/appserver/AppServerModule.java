/*
 * Contract for modules set up from a resource config, a Catalina context and the server
 * configuration.
 */
package com.cloudbees.appserver;

import com.ralvalor.appserver.IAppServerConfiguration;
import com.ralvalor.appserver.config.ResourceConfig;

import org.apache.catalina.Context;

public interface AppServerModule {

    boolean init(ResourceConfig rc, Context context, IAppServerConfiguration appServerConfig );
}
