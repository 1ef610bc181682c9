// Stand-in for the platform's callback server: the service that runs the app servers, signs users
// in, hands out database connect info and takes log lines. It is not part of the app server; tests
// and manual runs use it in place of the platform. Listens on 127.0.0.1 only.
//
// Run: java stubs/callback/CallbackServer.java -port 8999 -token T -users alice:secret,bob:pw
//          -jdbc jdbc:mysql://127.0.0.1:3306/
package callback;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Callback server stand-in. Endpoints (base URL http://127.0.0.1:&lt;port&gt;):
 * POST /updateStatus/&lt;STATE&gt;, POST /getApplicationTicket (username, password),
 * POST /renewApplicationTicket/&lt;ticket&gt;, each with the token as form field authtoken;
 * GET /connectInfo/&lt;database&gt;, POST /log.
 */
public class CallbackServer {

    private final HttpServer server;
    private final String token;
    private final String jdbcPrefix;
    private final Map<String, String> passwords = new HashMap<String, String>();
    /** ticket to user name, for the tickets this server issued */
    private final Map<String, String> tickets = new ConcurrentHashMap<String, String>();
    private final List<String> states = new CopyOnWriteArrayList<String>();
    private final List<String> logLines = new CopyOnWriteArrayList<String>();
    private final AtomicInteger renewCount = new AtomicInteger();

    private CallbackServer(int port, String token, String users, String jdbcPrefix) throws IOException {
        this.token = token;
        this.jdbcPrefix = jdbcPrefix;
        if (users != null && !users.isEmpty()) {
            for (String user : users.split(",")) {
                int colon = user.indexOf(':');
                passwords.put(user.substring(0, colon), user.substring(colon + 1));
            }
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    /** Starts a server on 127.0.0.1:port (0 picks a free port). users is "name:password,...". */
    public static CallbackServer start(int port, String token, String users, String jdbcPrefix) throws IOException {
        CallbackServer callbackServer = new CallbackServer(port, token, users, jdbcPrefix);
        callbackServer.server.start();
        return callbackServer;
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The states received by updateStatus, oldest first. */
    public List<String> getStates() {
        return new ArrayList<String>(states);
    }

    /** The log lines received, as "license source LEVEL message". */
    public List<String> getLogLines() {
        return new ArrayList<String>(logLines);
    }

    public int getRenewCount() {
        return renewCount.get();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String[] parts = exchange.getRequestURI().getRawPath().substring(1).split("/", -1);
            for (int i = 0; i < parts.length; i++) {
                parts[i] = URLDecoder.decode(parts[i].replace("+", "%2B"), StandardCharsets.UTF_8);
            }
            Map<String, String> form = exchange.getRequestMethod().equals("POST")
                    ? parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
                    : new HashMap<String, String>();
            String method = parts[0];
            if (method.equals("connectInfo") && parts.length == 2) {
                reply(exchange, 200, "text/plain", jdbcPrefix + parts[1]);
            } else if (method.equals("log") && exchange.getRequestMethod().equals("POST")) {
                String line = form.get("license") + " " + form.get("source") + " " + form.get("level") + " " + form.get("message");
                logLines.add(line);
                System.out.println("log: " + line);
                reply(exchange, 200, "text/plain", "");
            } else if (method.equals("updateStatus") || method.equals("getApplicationTicket") || method.equals("renewApplicationTicket")) {
                if (!token.equals(form.get("authtoken"))) {
                    reply(exchange, 403, "text/plain", "wrong token");
                } else if (method.equals("updateStatus") && parts.length == 2) {
                    states.add(parts[1]);
                    System.out.println("status: " + parts[1]);
                    reply(exchange, 200, "text/plain", "");
                } else if (method.equals("getApplicationTicket") && parts.length == 1) {
                    String user = form.get("username");
                    String password = passwords.get(user);
                    if (password != null && password.equals(form.get("password"))) {
                        String ticket = UUID.randomUUID().toString();
                        tickets.put(ticket, user);
                        reply(exchange, 200, "text/xml", success(ticket, user));
                    } else {
                        reply(exchange, 200, "text/xml", failure());
                    }
                } else if (method.equals("renewApplicationTicket") && parts.length == 2) {
                    renewCount.incrementAndGet();
                    String user = tickets.get(parts[1]);
                    reply(exchange, 200, "text/xml", user != null ? success(parts[1], user) : failure());
                } else {
                    reply(exchange, 404, "text/plain", "not found");
                }
            } else {
                reply(exchange, 404, "text/plain", "not found");
            }
        } finally {
            exchange.close();
        }
    }

    private static String success(String ticket, String user) {
        return "<authenticationResult>"
                + "<errorCode>Success</errorCode>"
                + "<authTicket>" + ticket + "</authTicket>"
                + "<username>" + escape(user) + "</username>"
                + "<role>user</role>"
                + "<authTimeout>3600</authTimeout>"
                + "</authenticationResult>";
    }

    private static String failure() {
        return "<authenticationResult><errorCode>AuthenticationFailed</errorCode></authenticationResult>";
    }

    private static String escape(String value) {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<String, String>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static void reply(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            OutputStream out = exchange.getResponseBody();
            out.write(bytes);
            out.close();
        }
    }

    public static void main(String[] args) throws IOException {
        Map<String, String> options = new HashMap<String, String>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            options.put(args[i], args[i + 1]);
        }
        if (!options.containsKey("-token")) {
            System.err.println("usage: CallbackServer -port 8999 -token T -users alice:secret,bob:pw -jdbc jdbc:mysql://127.0.0.1:3306/");
            System.exit(1);
        }
        CallbackServer callbackServer = start(Integer.parseInt(options.getOrDefault("-port", "8999")), options.get("-token"),
                options.get("-users"), options.getOrDefault("-jdbc", ""));
        System.out.println("callback server listening on http://127.0.0.1:" + callbackServer.getPort());
    }
}
