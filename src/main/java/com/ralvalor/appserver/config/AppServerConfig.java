/*
 * Builds the server configuration in a single pass of load over the root's direct children. The
 * fields have no setters, so after load callers change only the returned lists and objects.
 * Elements left out keep their defaults: a status interval of 60, protocol http, both flags false,
 * and no session persistence.
 */
package com.ralvalor.appserver.config;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

/**
 * The server configuration (appserver.xml): callbacks, engines, connector, server params and
 * server resources.
 */
public class AppServerConfig {
    private String serverCallbackUrl;
    private String serverCallbackAuthToken;
    private String driverCallbackBaseUrl;
    /**
     * Kept when status-interval is absent; the unit is set by whoever reads it.
     */
    private int statusInterval = 60;
    private String securityMode;
    private String coldFusionLicense;
    private boolean adminEngineEnabled;
    private boolean reloadEnabled;
    private HttpConfig httpConfig = new HttpConfig();
    private SessionConfig sessionPersistence;
    private ServerParams serverParams = new ServerParams();
    private List<ResourceConfig> resources = new ArrayList<ResourceConfig>();

    /**
     * Only the first child of each single-valued tag is read; later duplicates are ignored.
     */
    public static AppServerConfig load(InputStream input) {
        Element root = ConfigXml.parse(input);
        AppServerConfig config = new AppServerConfig();
        Element serverCallback = ConfigXml.child(root, "server-callback");
        if (serverCallback != null) {
            // An empty attribute reads as null, the same as a missing one.
            config.serverCallbackUrl = ConfigXml.attr(serverCallback, "url");
            config.serverCallbackAuthToken = ConfigXml.attr(serverCallback, "auth-token");
        }
        Element driverCallback = ConfigXml.child(root, "driver-callback");
        if (driverCallback != null) {
            config.driverCallbackBaseUrl = ConfigXml.attr(driverCallback, "url");
        }
        String statusInterval = ConfigXml.text(root, "status-interval");
        if (statusInterval != null) {
            // The text is trimmed, so " 30 " gives 30; a non-numeric value throws
            // NumberFormatException out of load.
            config.statusInterval = Integer.parseInt(statusInterval);
        }
        config.securityMode = ConfigXml.text(root, "security-mode");
        config.coldFusionLicense = ConfigXml.text(root, "coldfusion-license");
        config.adminEngineEnabled = isEnabled(root, "admin-engine");
        config.reloadEnabled = isEnabled(root, "reload");
        Element httpConnector = ConfigXml.child(root, "http-connector");
        if (httpConnector != null) {
            // Without a non-empty protocol attribute the connector keeps "http".
            if (ConfigXml.attr(httpConnector, "protocol") != null) {
                config.httpConfig.setProtocol(ConfigXml.attr(httpConnector, "protocol"));
            }
            config.httpConfig.getParameters().addAll(ConfigXml.params(httpConnector));
        }
        // Only the element's presence counts; its content is not read.
        if (ConfigXml.child(root, "session-persistence") != null) {
            config.sessionPersistence = new SessionConfig();
        }
        // Names repeat into one map entry, so the last param of a name wins. A param without a
        // value attribute stores null, which getParamValue then treats as unset.
        for (ParamConfig param : ConfigXml.params(root)) {
            config.serverParams.setParamValue(param.getName(), param.getValue());
        }
        // Unlike AppConfig, server resources are appended as they come, with no replacement by
        // name.
        for (Element resource : ConfigXml.children(root, "resource")) {
            config.resources.add(ConfigXml.resource(resource));
        }
        return config;
    }

    /**
     * True only when the first such child has enabled equal to "true" in any case; a missing
     * element or attribute gives false.
     */
    private static boolean isEnabled(Element root, String tagName) {
        Element element = ConfigXml.child(root, tagName);
        return element != null && Boolean.parseBoolean(element.getAttribute("enabled"));
    }

    public String getServerCallbackUrl() {
        return serverCallbackUrl;
    }

    public String getServerCallbackAuthToken() {
        return serverCallbackAuthToken;
    }

    public String getDriverCallbackBaseUrl() {
        return driverCallbackBaseUrl;
    }

    public int getStatusInterval() {
        return statusInterval;
    }

    public String getSecurityMode() {
        return securityMode;
    }

    public String getColdFusionLicense() {
        return coldFusionLicense;
    }

    public boolean isAdminEngineEnabled() {
        return adminEngineEnabled;
    }

    public boolean isReloadEnabled() {
        return reloadEnabled;
    }

    public HttpConfig getHttpConfig() {
        return httpConfig;
    }

    public SessionConfig getSessionPersistence() {
        return sessionPersistence;
    }

    public ServerParams getServerParams() {
        return serverParams;
    }

    public List<ResourceConfig> getResources() {
        return resources;
    }
}
