/*
 * Answers GET on a bean name followed by /info with the bean's metadata as XML. findServer locates
 * the server holding the bean. Its MBeanInfo is then copied into small holder objects, one per
 * attribute, operation and parameter. writeXMLResponse renders these through their XStream
 * annotations as an mbeanInfo element.
 */
package net.renrivel.appserver.admin.jmx;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;
import javax.management.ObjectName;

import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.Response;

/**
 * Describes a bean: its class, attributes and operations with their signatures.
 */
public class MBeanInfoHandler extends RestHandler {
    private static final Pattern PATTERN = Pattern.compile("/(.+)/info");

    @Override
    public Pattern getPattern() {
        return PATTERN;
    }

    @Override
    public void doGet(Matcher matcher, Request request, Response response) throws Exception {
        // The group is greedy, so only the final /info ends the name: /java.lang:type=Memory/info
        // gives java.lang:type=Memory.
        String objectName = matcher.group(1);
        // An unknown bean throws NotFoundException from findServer before getMBeanInfo is reached.
        MBeanInfo info = findServer(objectName).getMBeanInfo(new ObjectName(objectName));

        InfoResult result = new InfoResult(objectName, info.getClassName(), info.getDescription());
        // Every attribute is listed, readable or not; the readable and writable flags tell them
        // apart.
        for (MBeanAttributeInfo attribute : info.getAttributes()) {
            result.attributes.add(new AttributeData(attribute));
        }
        for (MBeanOperationInfo operation : info.getOperations()) {
            result.operations.add(new OperationData(operation));
        }
        writeXMLResponse(response, result);
    }

    /**
     * Name and class name are XML attributes of mbeanInfo and the description is a child element,
     * followed by one attribute and one operation element per entry.
     */
    @XStreamAlias("mbeanInfo")
    static class InfoResult {
        @XStreamAsAttribute
        String name;
        @XStreamAsAttribute
        String className;
        String description;
        @XStreamImplicit(itemFieldName = "attribute")
        List<AttributeData> attributes = new ArrayList<AttributeData>();
        @XStreamImplicit(itemFieldName = "operation")
        List<OperationData> operations = new ArrayList<OperationData>();

        InfoResult(String name, String className, String description) {
            this.name = name;
            this.className = className;
            this.description = description;
        }
    }

    /**
     * Written as an attribute element through the list's item name; every field, both access flags
     * included, is an XML attribute.
     */
    static class AttributeData {
        @XStreamAsAttribute
        String name;
        @XStreamAsAttribute
        String type;
        @XStreamAsAttribute
        boolean readable;
        @XStreamAsAttribute
        boolean writable;
        @XStreamAsAttribute
        String description;

        AttributeData(MBeanAttributeInfo attribute) {
            name = attribute.getName();
            type = attribute.getType();
            readable = attribute.isReadable();
            writable = attribute.isWritable();
            description = attribute.getDescription();
        }
    }

    /**
     * Written as an operation element with name, returnType and description as XML attributes, for
     * example name gc with returnType void, and one parameter child per signature entry.
     */
    static class OperationData {
        @XStreamAsAttribute
        String name;
        @XStreamAsAttribute
        String returnType;
        @XStreamAsAttribute
        String description;
        @XStreamImplicit(itemFieldName = "parameter")
        List<ParameterData> parameters = new ArrayList<ParameterData>();

        OperationData(MBeanOperationInfo operation) {
            name = operation.getName();
            returnType = operation.getReturnType();
            description = operation.getDescription();
            // Signature order is kept, so the parameter children follow the operation's parameter
            // order.
            for (MBeanParameterInfo parameter : operation.getSignature()) {
                parameters.add(new ParameterData(parameter));
            }
        }
    }

    /**
     * Written as a parameter element; its name is the request parameter name MBeanInvokeHandler
     * reads for this argument.
     */
    static class ParameterData {
        @XStreamAsAttribute
        String name;
        @XStreamAsAttribute
        String type;
        @XStreamAsAttribute
        String description;

        ParameterData(MBeanParameterInfo parameter) {
            name = parameter.getName();
            type = parameter.getType();
            description = parameter.getDescription();
        }
    }
}
