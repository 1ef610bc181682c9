/*
 * Adds one WebConfig for each module element with a web child, in document order. Context root and
 * web uri are trimmed text, or null when absent; duplicates are not checked.
 */
package com.ralvalor.appserver.config;

import org.w3c.dom.Element;

/**
 * Reads the web modules of a J2EE application.xml.
 */
public class AppConfigParser {

    public void loadFromApplicationXml(AppConfig appConfig, String path) {
        for (Element module : ConfigXml.children(ConfigXml.parse(path), "module")) {
            Element web = ConfigXml.child(module, "web");
            if (web != null) {
                appConfig.getWebConfigs().add(new WebConfig(ConfigXml.text(web, "context-root"), ConfigXml.text(web, "web-uri")));
            }
        }
    }
}
