/*
 * The context root is fixed once built. The web uri may be replaced later. The three lists are
 * live and start empty, and AppConfigHelper adds dependencies, system properties and context
 * parameters straight into them on each pass over a webapp element.
 */
package com.ralvalor.appserver.config;

import java.util.ArrayList;
import java.util.List;

/**
 * One web module: where it is served, where its files are, and what it adds to the server.
 */
public class WebConfig {
    private String contextRoot;
    private String webUri;
    private List<DependencyConfig> dependencies = new ArrayList<DependencyConfig>();
    private List<ParamConfig> systemProperties = new ArrayList<ParamConfig>();
    private List<ContextParamConfig> parameters = new ArrayList<ContextParamConfig>();

    public WebConfig(String contextRoot, String webUri) {
        this.contextRoot = contextRoot;
        this.webUri = webUri;
    }

    public String getContextRoot() {
        return contextRoot;
    }

    public String getWebUri() {
        return webUri;
    }

    /**
     * Called only when stax-application.xml gives a non-empty web-uri, overriding the one from
     * application.xml.
     */
    public void setWebUri(String webUri) {
        this.webUri = webUri;
    }

    public List<DependencyConfig> getDependencies() {
        return dependencies;
    }

    public List<ParamConfig> getSystemProperties() {
        return systemProperties;
    }

    public List<ContextParamConfig> getParameters() {
        return parameters;
    }
}
