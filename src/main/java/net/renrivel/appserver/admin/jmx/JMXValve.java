/*
 * Serves a REST interface to JMX beans under /_stax/jmx and passes every other request down the
 * valve chain. For a matching URI it checks a shared token, strips the prefix, rewrites servlet
 * path and path info, then tries each handler's pattern against the decoded remainder in list
 * order and calls doGet or doPost on the first that matches. Failures map to HTTP codes: 401 for a
 * bad token, 400 for an unparseable path, 404 for no match or an unknown bean, 500 for other
 * errors.
 */
package net.renrivel.appserver.admin.jmx;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

import javax.management.MalformedObjectNameException;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.Valve;
import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.Response;
import org.apache.catalina.valves.ValveBase;

public class JMXValve extends ValveBase {
    private List<RestHandler> handlers;
    /**
     * A null token turns authentication off; see verifyAuthToken.
     */
    private String authToken;

    public JMXValve(String authToken) {
        handlers = new ArrayList<RestHandler>();

        // Handlers are tried in this order; the generic MBean lookup comes last.
        handlers.add(new MBeansHandler());
        handlers.add(new MBeanInfoHandler());
        handlers.add(new MBeanInvokeHandler());
        handlers.add(new MBeanHandler());
        
        this.authToken = authToken;
    }

    @Override
    public void invoke (Request request, Response response) throws IOException, ServletException {
        if (request.getRequestURI().startsWith("/_stax/jmx")) {
            handleJMXRequest(request, response);
        }
        else {
            Valve nextValve = getNext();
            if (nextValve != null) {
                nextValve.invoke(request, response);
            }
        }
    }

    private void handleJMXRequest(Request request, Response response) throws IOException, ServletException {
        try {
            verifyAuthToken(request);

            String method = request.getMethod();
            String path = request.getRequestURI();

            // Strip the path prefix
            path = path.substring("/_stax/jmx".length());
            
            // Rewrite the servlet path and path info so that the prefix is removed from the path info
            request.setServletPath("/_stax/jmx");
            request.setPathInfo(path);
            
            // URI parsing decodes percent escapes, so patterns see %20 as a space; a path that is
            // not a valid URI, such as one with a % not followed by two hex digits, throws
            // URISyntaxException and gives 400.
            String decodedPath = new URI(path).getPath();
            
            // The first handler that matches ends the request, with its answer or its error. Any
            // other method than GET or POST gets 501.
            for (RestHandler handler : handlers) {
                Matcher matcher = handler.getPattern().matcher(decodedPath);
                if (matcher.matches()) {
                    try {
                        if (method.equals("GET")) {
                            handler.doGet(matcher, request, response);
                            return;
                        }
                        else if (method.equals("POST")) {
                            handler.doPost(matcher, request, response);
                            return;
                        }
                        else {
                            response.sendError(HttpServletResponse.SC_NOT_IMPLEMENTED);
                            return;
                        }
                    }
                    catch (NotFoundException nfe) {
                        response.sendError(HttpServletResponse.SC_NOT_FOUND);
                    }
                    catch (MalformedObjectNameException mfe) {
                        response.sendError(HttpServletResponse.SC_NOT_FOUND);
                    }
                    catch (Exception e) {
                        response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                        e.printStackTrace();
                    }
                    return;
                }
            }

            // No handler matched
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
        }
        catch (AuthenticationFailedException e) {
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
        }
        catch (URISyntaxException e) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST);
        }
    }

    private void verifyAuthToken (Request request) throws AuthenticationFailedException {
        if (authToken != null) {
            // The query parameter wins over the x-stax-auth header when both are present; the
            // value must equal the token exactly, case included.
            String auth = request.getParameter("authtoken");
            if (auth == null) {
                auth = request.getHeader("x-stax-auth");
            }

            if (auth == null || !auth.equals(authToken)) {
                throw new AuthenticationFailedException();
            }
        }
    }

    /**
     * Thrown only by verifyAuthToken and turned into 401 by handleJMXRequest.
     */
    @SuppressWarnings("serial")
    class AuthenticationFailedException extends Exception { }
}
