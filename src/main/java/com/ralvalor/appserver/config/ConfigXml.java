package com.ralvalor.appserver.config;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * DOM reading shared by the configuration parsers. A file that cannot be read or parsed is an
 * IllegalArgumentException naming it.
 */
class ConfigXml {

    static Element parse(String path) {
        try {
            // A default factory is not namespace-aware, so tag names are matched as written,
            // including any prefix.
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(path)).getDocumentElement();
        } catch (Exception e) {
            // The cause is kept so the parser's own message stays in the stack trace.
            throw new IllegalArgumentException("cannot read " + path, e);
        }
    }

    static Element parse(InputStream input) {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(input).getDocumentElement();
        } catch (Exception e) {
            throw new IllegalArgumentException("cannot read server configuration", e);
        }
    }

    /**
     * The direct child elements with that tag name, in document order.
     */
    static List<Element> children(Element parent, String tagName) {
        List<Element> elements = new ArrayList<Element>();
        // Only direct children are returned; nested elements with the same name are ignored.
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && tagName.equals(node.getNodeName())) {
                elements.add((Element) node);
            }
        }
        return elements;
    }

    static Element child(Element parent, String tagName) {
        List<Element> elements = children(parent, tagName);
        return elements.isEmpty() ? null : elements.get(0);
    }

    /**
     * The trimmed text of the first child with that tag name, or null.
     */
    static String text(Element parent, String tagName) {
        Element element = child(parent, tagName);
        // Text from all descendants is joined together; an empty element gives an empty string,
        // not null.
        return element == null ? null : element.getTextContent().trim();
    }

    /**
     * An attribute's value, or null when it is absent or empty.
     */
    static String attr(Element element, String name) {
        String value = element.getAttribute(name);
        return value.length() == 0 ? null : value;
    }

    static List<ParamConfig> params(Element parent) {
        return params(parent, "param");
    }

    /**
     * The name and value attributes of each child with that tag name.
     */
    static List<ParamConfig> params(Element parent, String tagName) {
        List<ParamConfig> params = new ArrayList<ParamConfig>();
        for (Element param : children(parent, tagName)) {
            // A value attribute that is present but empty stays an empty string, while a missing
            // one gives null; the name goes through attr and becomes null when empty.
            params.add(new ParamConfig(attr(param, "name"), param.hasAttribute("value") ? param.getAttribute("value") : null));
        }
        return params;
    }

    static ResourceConfig resource(Element element) {
        ResourceConfig resource = new ResourceConfig(attr(element, "name"), attr(element, "type"),
                attr(element, "auth"), attr(element, "value"), attr(element, "delim"));
        resource.getParameters().addAll(params(element));
        return resource;
    }

    static DependencyConfig dependency(Element element) {
        return new DependencyConfig(attr(element, "org"), attr(element, "name"), attr(element, "rev"));
    }
}
