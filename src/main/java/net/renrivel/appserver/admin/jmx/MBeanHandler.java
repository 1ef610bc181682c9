/*
 * Answers GET on a bean name with the current values of the bean's readable attributes as XML.
 * findServer locates the MBeanServer holding the bean. The bean's metadata gives the readable
 * attribute names and their declared types, and one getAttributes call reads them all. Each
 * returned value is paired with its type and turned into text by toText before writeXMLResponse
 * renders the mbean element.
 */
package net.renrivel.appserver.admin.jmx;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamConverter;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.thoughtworks.xstream.converters.extended.ToAttributedValueConverter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.management.Attribute;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.Response;

/**
 * The values of a bean's readable attributes. Attributes whose read fails are left out.
 */
public class MBeanHandler extends RestHandler {
    // Paths the info and invoke handlers own are not taken for bean names, so their failures
    // stay 404.
    private static final Pattern PATTERN = Pattern.compile("/(?!.*/info$)(?!.*/invoke/[^/]+$)(.+)");

    @Override
    public Pattern getPattern() {
        return PATTERN;
    }

    @Override
    public void doGet(Matcher matcher, Request request, Response response) throws Exception {
        // The whole path after the leading slash is the name, slashes included, so
        // /localEngine:type=Manager,path=/,host=localhost gives
        // localEngine:type=Manager,path=/,host=localhost.
        String objectName = matcher.group(1);
        // The server is looked up before the ObjectName is built, so an unknown or malformed name
        // is a NotFoundException.
        MBeanServer server = findServer(objectName);
        ObjectName name = new ObjectName(objectName);

        List<String> names = new ArrayList<String>();
        // Types are kept by name because getAttributes returns only names and values.
        Map<String, String> types = new HashMap<String, String>();
        for (MBeanAttributeInfo attribute : server.getMBeanInfo(name).getAttributes()) {
            if (attribute.isReadable()) {
                names.add(attribute.getName());
                types.put(attribute.getName(), attribute.getType());
            }
        }

        ValuesResult result = new ValuesResult(objectName);
        // The returned list may be shorter than the requested names, so each type is found by the
        // attribute's name, not its position.
        for (Attribute attribute : server.getAttributes(name, names.toArray(new String[0])).asList()) {
            result.attributes.add(new AttributeValue(attribute.getName(), types.get(attribute.getName()), toText(attribute.getValue())));
        }
        writeXMLResponse(response, result);
    }

    @XStreamAlias("mbean")
    static class ValuesResult {
        @XStreamAsAttribute
        String name;
        @XStreamImplicit(itemFieldName = "attribute")
        List<AttributeValue> attributes = new ArrayList<AttributeValue>();

        ValuesResult(String name) {
            this.name = name;
        }
    }

    /**
     * With value as the text, each item becomes an attribute element with name and type as XML
     * attributes and the value's text as its body.
     */
    @XStreamConverter(value = ToAttributedValueConverter.class, strings = {"value"})
    static class AttributeValue {
        String name;
        String type;
        String value;

        AttributeValue(String name, String type, String value) {
            this.name = name;
            this.type = type;
            this.value = value;
        }
    }
}
