/*
 * Base for query endpoints that serialize a result object with XStream and write it as JSON or
 * XML; each subclass registers its own aliases before the object is written.
 */
package com.ralvalor.appserver.queries;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.json.JsonHierarchicalStreamDriver;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;

import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.Response;

public abstract class QueryHandler {
    public abstract void handleQuery(Request req, Response resp) throws IOException, ServletException;
    protected abstract void configureXStream(XStream xstream);

    protected void writeXMLResponse(Request req, Response resp, Object result) throws IOException {
        writeXMLResponse(req, resp, result, null);
    }

    /**
     * An explicit format argument takes precedence over the request's format parameter; only the
     * exact text json selects JSON, and anything else, including null, gives XML.
     */
    protected void writeXMLResponse(Request req, Response resp, Object result, String format) throws IOException {
        boolean formatAsJSON = false;
        if (format == null) {
            format = req.getParameter("format");
        }
        if (format != null && format.equals("json")) {
            formatAsJSON = true;
        }

        // The encoding is set before the writer is taken, so the writer uses it.
        resp.setCharacterEncoding("UTF-8");
        PrintWriter out = resp.getWriter();
        XStream xstream = null;

        if (formatAsJSON) {
        	xstream = new XStream(new JsonHierarchicalStreamDriver());
            resp.setContentType("application/json");
        }
        else {
	        xstream = new XStream();
	        resp.setContentType("application/xml");
	        // The declaration is printed only for XML, before XStream writes the root element.
	        out.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        }
        // A new XStream is built for each call, so subclass configuration applies to this response
        // only.
        configureXStream(xstream);
        xstream.toXML(result, out);
    }
}
