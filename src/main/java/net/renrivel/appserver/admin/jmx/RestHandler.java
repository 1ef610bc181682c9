package net.renrivel.appserver.admin.jmx;

import com.thoughtworks.xstream.XStream;

import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Array;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.management.MBeanServer;
import javax.management.openmbean.CompositeData;
import javax.servlet.http.HttpServletResponse;

import net.renrivel.appserver.admin.MBeanHelper;

import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.Response;

/**
 * One REST resource under /_stax/jmx. The pattern is matched against the decoded path after the
 * prefix; a method the handler does not override answers 501.
 */
public abstract class RestHandler {

    /**
     * Handlers read their capture groups from the matcher built with this pattern.
     */
    public abstract Pattern getPattern();

    public void doGet(Matcher matcher, Request request, Response response) throws Exception {
        response.sendError(HttpServletResponse.SC_NOT_IMPLEMENTED);
    }

    public void doPost(Matcher matcher, Request request, Response response) throws Exception {
        response.sendError(HttpServletResponse.SC_NOT_IMPLEMENTED);
    }

    /**
     * Returns the server that holds the bean; a bean no server holds (or a malformed name) throws
     * NotFoundException.
     */
    protected MBeanServer findServer(String objectName) throws NotFoundException {
        MBeanServer server = MBeanHelper.findMBeanServerByMBeanName(objectName);
        if (server == null) {
            throw new NotFoundException("MBean not found: " + objectName);
        }
        return server;
    }

    /**
     * Writes the result as UTF-8 XML; the result's class holds the XStream annotations.
     */
    protected void writeXMLResponse(Response response, Object result) throws IOException {
        response.setContentType("application/xml");
        // This must be set before getWriter. Once the writer exists the encoding no longer
        // changes, and the declaration below would be wrong.
        response.setCharacterEncoding("UTF-8");
        PrintWriter out = response.getWriter();
        // XStream writes no declaration of its own, so it is printed first.
        out.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        XStream xstream = new XStream();
        // Aliases and attribute marks take effect only after the result class is processed.
        xstream.processAnnotations(result.getClass());
        xstream.toXML(result, out);
    }

    /**
     * A value as text: arrays element by element, composite data as {key=value, ...}, anything
     * else through toString; null stays null.
     */
    protected static String toText(Object value) {
        if (value == null) {
            return null;
        }
        if (value.getClass().isArray()) {
            StringBuilder text = new StringBuilder("[");
            for (int i = 0; i < Array.getLength(value); i++) {
                if (i > 0) {
                    text.append(", ");
                }
                // Nested arrays recurse, and a null element prints as "null". For example,
                // int[]{1, 2} gives "[1, 2]", and an empty array gives "[]".
                text.append(toText(Array.get(value, i)));
            }
            return text.append(']').toString();
        }
        if (value instanceof CompositeData) {
            CompositeData data = (CompositeData) value;
            StringBuilder text = new StringBuilder("{");
            for (String key : data.getCompositeType().keySet()) {
                // A length above 1 means an item already follows the brace.
                if (text.length() > 1) {
                    text.append(", ");
                }
                text.append(key).append('=').append(toText(data.get(key)));
            }
            return text.append('}').toString();
        }
        return value.toString();
    }
}
