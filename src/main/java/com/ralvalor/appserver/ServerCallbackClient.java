/*
 * Calls a remote callback service over HTTP and, for the two ticket calls, turns the XML reply
 * into an AuthenticationResult. Each call builds the URL as base/method/encoded-args, sends the
 * shared token and any credentials as a form-encoded POST body, connects, then opens the response
 * stream. The token and base URL are fixed at construction and shared by every call.
 */
package com.ralvalor.appserver;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;

/**
 * ServerCallbackClient is a class that is responsible for making
 * calls from the server to the driver's callback service.<br/><br/>
 * <p>
 * Results of the calls are read as XML.<br/><br/>
 * <p>
 * Every call is a POST whose body holds the shared auth token (authtoken) and any credentials;
 * the other arguments are encoded path segments of the callback URL.
 */
public class ServerCallbackClient {

    private String authToken;
    /**
     * Prefix of every callback URL, followed directly by "/" and the method name.
     */
    private String baseUrl;

    /**
     * Sent by updateStatus as the constant's name in the last path segment, e.g.
     * .../updateStatus/ACTIVE.
     */
    public enum State {

        IDLE, ACTIVE
    }

    public ServerCallbackClient(String baseUrl, String authToken) {

        this.authToken = authToken;
        this.baseUrl = baseUrl;
    }

    public void updateStatus(State state) throws ServletException, IOException {

        // The params map holds only the token, so this is still a POST; its response body is
        // opened and closed unread.
        invoke("updateStatus", new HashMap<String, String>(), state.toString());
    }

    public AuthenticationResult renewApplicationTicket(String userAuthTicket) throws IOException {
        // The user ticket travels as an encoded path segment, the token in the body.
        return (AuthenticationResult) invokeWithResult("renewApplicationTicket", new HashMap<String, String>(), userAuthTicket);
    }

    public AuthenticationResult getApplicationTicket(String username, String password) throws IOException {

        // Credentials go in the POST body, not the URL; with no path arguments the URL is
        // base/getApplicationTicket.
        Map<String, String> credentials = new HashMap<String, String>();
        credentials.put("username", username);
        credentials.put("password", password);
        return (AuthenticationResult) invokeWithResult("getApplicationTicket", credentials);
    }

    /**
     * Adds authtoken to the caller's map, so each caller here passes a new one.
     */
    private void invoke(String method, Map<String, String> params, String... args) throws IOException {

        String urlStr = createCallbackURL(method, args);
        URL callbackURL = new URL(urlStr);
        HttpURLConnection connection = (HttpURLConnection) callbackURL.openConnection();

        // Put last, so it replaces any authtoken entry the caller supplied.
        params.put("authtoken", authToken);
        // Must run before connect(): the request method cannot be changed once connected.
        prepareParameters(params, connection);

        connection.connect();

        // Opening the response waits for the reply; HttpURLConnection raises an IOException here
        // for error statuses.
        InputStream input = connection.getInputStream();
        input.close();
    }

    /**
     * Same request as invoke, but parses the reply; the stream is closed even when parsing throws.
     */
    private Object invokeWithResult(String method, Map<String, String> params, String... args) throws IOException {

        String urlStr = createCallbackURL(method, args);
        URL callbackURL = new URL(urlStr);
        HttpURLConnection connection = (HttpURLConnection) callbackURL.openConnection();

        params.put("authtoken", authToken);
        prepareParameters(params, connection);

        connection.connect();

        InputStream input = connection.getInputStream();
        try {
            return readResult(input);
        } finally {
            input.close();
        }
    }

    /**
     * Writes name=value pairs in HashMap iteration order; only values are encoded, names go in as
     * is. With a null or empty map nothing is sent and the default method stays. Example:
     * {authtoken=a b} gives authtoken=a+b.
     */
    private void prepareParameters(Map<String, String> params, HttpURLConnection connection) throws ProtocolException, IOException {
        if (params != null && params.size() > 0) {
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");

            StringBuffer postparameter = new StringBuffer();
            for (String paramName : params.keySet()) {
                String paramValue = params.get(paramName);
                // A missing value (no username given, say) is left out.
                if (paramValue == null) {
                    continue;
                }
                // The separator precedes every pair but the first written, so skipped nulls leave
                // no stray '&'.
                if (postparameter.length() > 0) {
                    postparameter.append("&");
                }
                postparameter.append(paramName + "=" + URLEncoder.encode(paramValue, "UTF-8"));
            }

            // Uses the default charset, but encoded text is ASCII, so the bytes are the same.
            OutputStreamWriter outStream = new OutputStreamWriter(connection.getOutputStream());
            outStream.write(postparameter.toString());
            outStream.close();
        }
    }

    /**
     * Needs no connection, so any XML stream can be parsed; callers cast the result to
     * AuthenticationResult.
     */
    Object readResult(InputStream input) {
        XStream xstream = new XStream();
        // Beside XStream's standard safe types, only the result type is read; others are refused.
        XStream.setupDefaultSecurity(xstream);
        xstream.allowTypes(new Class[] { AuthenticationResult.class });
        // Maps the authenticationResult root element to this class.
        xstream.processAnnotations(AuthenticationResult.class);

        return xstream.fromXML(input);
    }

    private String createCallbackURL(String method, String[] args) throws IOException {
        StringBuilder sb = new StringBuilder();
        sb.append(baseUrl);
        sb.append("/");
        sb.append(method);

        for (String arg : args) {
            sb.append("/");
            // Form encoding writes a space as '+', which a path reads as a plus sign.
            sb.append(URLEncoder.encode(arg, "UTF-8").replace("+", "%20"));
        }

        return sb.toString();
    }

    /**
     * Root of the XML reply; its child elements fill the same-named fields.
     */
    @XStreamAlias("authenticationResult")
    public static class AuthenticationResult {

        enum ErrorCode {

            Success, Error, AuthenticationFailed, NotAuthorized
        }
        /**
         * Set only by the one-argument constructor or the setter, so a result built with the
         * four-argument one has a null code.
         */
        private ErrorCode errorCode;
        /**
         * application auth ticket
         */
        private String authTicket;
        /**
         * authenticated username
         */
        private String username;
        /**
         * Role in the application
         */
        private String role;
        /**
         * time before this auth ticket times out
         */
        private long authTimeout;

        /**
         * Error-only result: ticket, username and role stay null and authTimeout is 0.
         */
        public AuthenticationResult(ErrorCode code) {
            this.errorCode = code;
        }

        /**
         * The authToken argument is stored as authTicket.
         */
        public AuthenticationResult(String authToken, String username, String role, long authTimeout) {

            this.authTicket = authToken;
            this.username = username;
            this.role = role;
            this.authTimeout = authTimeout;
        }

        public String getAuthTicket() {
            return authTicket;
        }

        public void setAuthTicket(String authTicket) {
            this.authTicket = authTicket;
        }

        public long getAuthTimeout() {
            return authTimeout;
        }

        public void setAuthTimeout(long authTimeout) {
            this.authTimeout = authTimeout;
        }

        public String getRole() {
            return role;
        }

        public void setRole(String role) {
            this.role = role;
        }

        public ErrorCode getErrorCode() {
            return errorCode;
        }

        public void setErrorCode(ErrorCode errorCode) {
            this.errorCode = errorCode;
        }

        public String getUsername() {
            return username;
        }

        public void setUsername(String username) {
            this.username = username;
        }
    }
}
