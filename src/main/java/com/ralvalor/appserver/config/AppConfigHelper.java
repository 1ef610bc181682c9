/*
 * Merges stax-application.xml into an AppConfig that may already hold web modules read from
 * application.xml. The root element is applied first, then each matching environment element in
 * document order. Each pass overwrites the application id and session data source when given, and
 * swaps in a new realm. It replaces resources of the same name and adds dependencies, system
 * properties and context parameters to what earlier passes left. So a later environment wins on
 * single values but only adds to lists.
 */
package com.ralvalor.appserver.config;

import java.util.Arrays;

import org.w3c.dom.Element;

/**
 * Loads stax-application.xml into an AppConfig. The children of an environment element apply
 * only when its name is one of the given environments, after the top-level ones.
 */
public class AppConfigHelper {

    /**
     * Neither array may be null, since Arrays.asList needs an array. An environment element
     * without a name attribute has the name "", so it applies only when an array holds "".
     */
    public static void load(AppConfig appConfig, String path, String[] environments, String[] moreEnvironments) {
        Element root = ConfigXml.parse(path);
        apply(appConfig, root);
        for (Element environment : ConfigXml.children(root, "environment")) {
            String name = environment.getAttribute("name");
            if (Arrays.asList(environments).contains(name) || Arrays.asList(moreEnvironments).contains(name)) {
                apply(appConfig, environment);
            }
        }
    }

    private static void apply(AppConfig appConfig, Element parent) {
        // An absent element keeps the value from an earlier pass. A present but empty element sets
        // "", because text returns trimmed text rather than null.
        if (ConfigXml.text(parent, "appid") != null) {
            appConfig.setApplicationId(ConfigXml.text(parent, "appid"));
        }
        if (ConfigXml.text(parent, "session-datasource") != null) {
            appConfig.setSessionDataSource(ConfigXml.text(parent, "session-datasource"));
        }
        // Dependencies only accumulate, so one declared at top level and again in an environment
        // appears twice.
        for (Element dependency : ConfigXml.children(parent, "dependency")) {
            appConfig.getDependencies().add(ConfigXml.dependency(dependency));
        }
        Element realm = ConfigXml.child(parent, "realm");
        // A realm element builds a fresh RealmConfig, so an environment's realm drops every
        // parameter of the top-level one rather than merging with it.
        if (realm != null) {
            RealmConfig realmConfig = new RealmConfig();
            realmConfig.getParameters().addAll(ConfigXml.params(realm));
            appConfig.setRealm(realmConfig);
        }
        for (Element resource : ConfigXml.children(parent, "resource")) {
            appConfig.addOrUpdateResource(ConfigXml.resource(resource));
        }
        for (Element webapp : ConfigXml.children(parent, "webapp")) {
            // A module already known from application.xml is added to, not repeated.
            String contextRoot = ConfigXml.attr(webapp, "context-root");
            // A webapp with no or empty context-root gives null here, and getWebConfig never
            // matches null, so each such element adds a new module.
            WebConfig webConfig = appConfig.getWebConfig(contextRoot);
            if (webConfig == null) {
                webConfig = new WebConfig(contextRoot, null);
                appConfig.getWebConfigs().add(webConfig);
            }
            // An empty or missing web-uri leaves the one from application.xml in place.
            if (ConfigXml.attr(webapp, "web-uri") != null) {
                webConfig.setWebUri(ConfigXml.attr(webapp, "web-uri"));
            }
            for (Element dependency : ConfigXml.children(webapp, "dependency")) {
                webConfig.getDependencies().add(ConfigXml.dependency(dependency));
            }
            webConfig.getSystemProperties().addAll(ConfigXml.params(webapp, "system-property"));
            for (ParamConfig param : ConfigXml.params(webapp, "context-param")) {
                webConfig.getParameters().add(new ContextParamConfig(param.getName(), param.getValue()));
            }
        }
    }
}
