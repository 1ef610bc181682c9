/*
 * Appends the trimmed text of each classpath element under the root, in document order. Entries
 * already in the module stay, and duplicates are kept.
 */
package com.ralvalor.appserver.config;

import org.w3c.dom.Element;

/**
 * Reads a module's META-INF/stax-module.xml.
 */
public class ModuleParser {

    public void load(ModuleConfig module, String path) {
        for (Element classpath : ConfigXml.children(ConfigXml.parse(path), "classpath")) {
            module.getClasspath().add(classpath.getTextContent().trim());
        }
    }
}
