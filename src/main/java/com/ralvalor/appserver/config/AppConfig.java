package com.ralvalor.appserver.config;

import java.util.ArrayList;
import java.util.List;

/**
 * The application's descriptors merged: web modules, resources, realm and dependencies. The
 * getters hand out the live lists.
 */
public class AppConfig {
    private String applicationId;
    private String sessionDataSource;
    private RealmConfig realm;
    private List<WebConfig> webConfigs = new ArrayList<WebConfig>();
    private List<ResourceConfig> resources = new ArrayList<ResourceConfig>();
    private List<DependencyConfig> dependencies = new ArrayList<DependencyConfig>();

    public String getApplicationId() {
        return applicationId;
    }

    /**
     * The setters are package-private, so only the config package's parsers fill this object.
     */
    void setApplicationId(String applicationId) {
        this.applicationId = applicationId;
    }

    public String getSessionDataSource() {
        return sessionDataSource;
    }

    void setSessionDataSource(String sessionDataSource) {
        this.sessionDataSource = sessionDataSource;
    }

    public RealmConfig getRealm() {
        return realm;
    }

    void setRealm(RealmConfig realm) {
        this.realm = realm;
    }

    public List<WebConfig> getWebConfigs() {
        return webConfigs;
    }

    public List<ResourceConfig> getResources() {
        return resources;
    }

    public List<DependencyConfig> getDependencies() {
        return dependencies;
    }

    /**
     * Replaces the resource of the same name, in any case, at its index, or appends a new one.
     */
    public void addOrUpdateResource(ResourceConfig resource) {
        // Names compare ignoring case, so a resource named "JDBC/db" replaces one named "jdbc/DB"
        // and keeps its position.
        for (int i = 0; i < resources.size(); i++) {
            if (resources.get(i).getName().equalsIgnoreCase(resource.getName())) {
                resources.set(i, resource);
                return;
            }
        }
        resources.add(resource);
    }

    /**
     * Returns the web module served at that context root, or null.
     */
    WebConfig getWebConfig(String contextRoot) {
        for (WebConfig webConfig : webConfigs) {
            // A null context root never matches, so each webapp without one is added as a separate
            // module.
            if (contextRoot != null && contextRoot.equals(webConfig.getContextRoot())) {
                return webConfig;
            }
        }
        return null;
    }
}
