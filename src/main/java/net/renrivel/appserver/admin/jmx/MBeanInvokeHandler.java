/*
 * Runs a bean operation named in a POST path and answers with its result as XML. doPost finds the
 * bean's server, picks an operation through findOperation, builds the argument and signature
 * arrays from request parameters and calls MBeanServer.invoke. typeClass, convertible and convert
 * share one rule for mapping a signature type name to a class and text to that class. Because of
 * this, only operations whose parameter types that rule handles are chosen. GET on these paths is
 * not overridden and answers 501.
 */
package net.renrivel.appserver.admin.jmx;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.Response;

/**
 * Invokes an operation with POST. Each argument is the request parameter named like the
 * operation's parameter (p0, p1, ... for platform beans), converted to the parameter's type.
 */
public class MBeanInvokeHandler extends RestHandler {
    /**
     * /java.lang:type=Memory/invoke/gc gives the bean name java.lang:type=Memory and the operation
     * gc; the greedy name may hold slashes, the operation may not.
     */
    private static final Pattern PATTERN = Pattern.compile("/(.+)/invoke/([^/]+)");

    /**
     * Primitive signature types are bare names such as int, which Class.forName cannot load, so
     * they map to wrappers whose valueOf(String) converts the text; the signature passed to invoke
     * keeps the primitive name.
     */
    private static final Map<String, Class<?>> PRIMITIVES = new HashMap<String, Class<?>>();
    static {
        PRIMITIVES.put("boolean", Boolean.class);
        PRIMITIVES.put("byte", Byte.class);
        PRIMITIVES.put("char", Character.class);
        PRIMITIVES.put("short", Short.class);
        PRIMITIVES.put("int", Integer.class);
        PRIMITIVES.put("long", Long.class);
        PRIMITIVES.put("float", Float.class);
        PRIMITIVES.put("double", Double.class);
    }

    @Override
    public Pattern getPattern() {
        return PATTERN;
    }

    @Override
    public void doPost(Matcher matcher, Request request, Response response) throws Exception {
        String objectName = matcher.group(1);
        String operationName = matcher.group(2);
        MBeanServer server = findServer(objectName);
        ObjectName name = new ObjectName(objectName);
        // Parameter classes are loaded with the bean's own class loader.
        ClassLoader loader = server.getClassLoaderFor(name);

        MBeanOperationInfo operation = findOperation(server, name, operationName, request, loader);
        if (operation == null) {
            throw new NotFoundException("Operation not found: " + operationName);
        }

        MBeanParameterInfo[] parameters = operation.getSignature();
        Object[] arguments = new Object[parameters.length];
        String[] signature = new String[parameters.length];
        for (int i = 0; i < parameters.length; i++) {
            signature[i] = parameters[i].getType();
            // findOperation has checked that every parameter of the chosen operation is present,
            // so convert always receives non-null text.
            arguments[i] = convert(request.getParameter(parameters[i].getName()), typeClass(signature[i], loader));
        }
        // The signature holds the declared type names, such as long and int, which lets the server
        // tell overloads apart.
        Object value = server.invoke(name, operationName, arguments, signature);
        // A void operation such as gc returns null, so the result carries only the operation
        // attribute.
        writeXMLResponse(response, new InvokeResult(operationName, toText(value)));
    }

    /**
     * Among the operations of that name whose parameters all come as request parameters of a type
     * text converts to, the one with the most parameters; null when there is none.
     */
    private MBeanOperationInfo findOperation(MBeanServer server, ObjectName name, String operationName, Request request, ClassLoader loader) throws Exception {
        MBeanOperationInfo found = null;
        for (MBeanOperationInfo operation : server.getMBeanInfo(name).getOperations()) {
            if (!operation.getName().equals(operationName)) {
                continue;
            }
            boolean usable = true;
            for (MBeanParameterInfo parameter : operation.getSignature()) {
                if (request.getParameter(parameter.getName()) == null || !convertible(typeClass(parameter.getType(), loader))) {
                    usable = false;
                }
            }
            // Strict greater-than keeps the first of equally long candidates. For getThreadInfo
            // with p0 and p1 sent, the long version qualifies first and the long, int version then
            // replaces it; versions taking a long array fail convertible.
            if (usable && (found == null || operation.getSignature().length > found.getSignature().length)) {
                found = operation;
            }
        }
        return found;
    }

    /**
     * The class of a signature type, primitives as their wrappers; null when it cannot be loaded.
     */
    private Class<?> typeClass(String type, ClassLoader loader) {
        Class<?> primitive = PRIMITIVES.get(type);
        if (primitive != null) {
            return primitive;
        }
        try {
            return Class.forName(type, false, loader);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    private boolean convertible(Class<?> type) {
        if (type == null) {
            return false;
        }
        // String has no valueOf(String), and Character has neither that nor a String constructor,
        // so both are accepted here and converted specially.
        if (type == String.class || type == Character.class) {
            return true;
        }
        try {
            // getMethod finds only public methods, so a non-public valueOf does not count.
            type.getMethod("valueOf", String.class);
            return true;
        } catch (NoSuchMethodException e) {
        }
        try {
            type.getConstructor(String.class);
            return true;
        } catch (NoSuchMethodException e) {
            return false;
        }
    }

    /**
     * Text to the type through its static valueOf(String), or else its String constructor.
     */
    private Object convert(String text, Class<?> type) throws Exception {
        if (type == String.class) {
            return text;
        }
        if (type == Character.class) {
            // Only the first character of the text is used.
            return text.charAt(0);
        }
        try {
            // valueOf is static, hence the null target; for Long this is Long.valueOf(text).
            return type.getMethod("valueOf", String.class).invoke(null, text);
        } catch (NoSuchMethodException e) {
            return type.getConstructor(String.class).newInstance(text);
        }
    }

    @XStreamAlias("invokeResult")
    static class InvokeResult {
        @XStreamAsAttribute
        String operation;
        String value;

        InvokeResult(String operation, String value) {
            this.operation = operation;
            this.value = value;
        }
    }
}
