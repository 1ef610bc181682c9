package com.ralvalor.appserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import callback.CallbackServer;

/**
 * Jobs 13 and 14: an installed app reaches the database through a jdbc:stax resource, and its
 * sessions live in stax_sessions across a restart.
 */
public class DataSourceSessionTest {
    /**
     * For /count it stores a counter in the session (null becomes 1, otherwise it goes up by 1)
     * and prints it; for any other path it runs "select database(), 6 * 7" and prints both
     * columns, such as "staxtest 42".
     */
    private static final String SERVLET = "package demo;\n"
            + "public class Db extends javax.servlet.http.HttpServlet {\n"
            + "  protected void doGet(javax.servlet.http.HttpServletRequest req, javax.servlet.http.HttpServletResponse resp) throws java.io.IOException {\n"
            + "    if (req.getServletPath().equals(\"/count\")) {\n"
            + "      Integer count = (Integer) req.getSession().getAttribute(\"count\");\n"
            + "      count = count == null ? 1 : count + 1;\n"
            + "      req.getSession().setAttribute(\"count\", count);\n"
            + "      resp.getWriter().print(count);\n"
            + "      return;\n"
            + "    }\n"
            + "    try {\n"
            + "      javax.sql.DataSource ds = (javax.sql.DataSource) new javax.naming.InitialContext().lookup(\"java:comp/env/jdbc/stax\");\n"
            + "      java.sql.Connection conn = ds.getConnection();\n"
            + "      java.sql.ResultSet rs = conn.createStatement().executeQuery(\"select database(), 6 * 7\");\n"
            + "      rs.next();\n"
            + "      resp.getWriter().print(rs.getString(1) + \" \" + rs.getInt(2));\n"
            + "      conn.close();\n"
            + "    } catch (Exception e) { throw new java.io.IOException(e); }\n"
            + "  }\n"
            + "}\n";
    private static final String WEB_XML = "<web-app><servlet><servlet-name>db</servlet-name><servlet-class>demo.Db</servlet-class></servlet>"
            + "<servlet-mapping><servlet-name>db</servlet-name><url-pattern>/db</url-pattern></servlet-mapping>"
            + "<servlet-mapping><servlet-name>db</servlet-name><url-pattern>/count</url-pattern></servlet-mapping></web-app>";

    private CallbackServer callback;
    private AppFixture fixture;
    private File serverXml;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port, which getPort reports for the config below.
        callback = CallbackServer.start(0, "token", "", "jdbc:mysql://127.0.0.1:3306/");
        fixture = new AppFixture();
        // The server config points the driver callback at the callback server's /connectInfo path
        // and defines jdbc/stax with only a password param.
        serverXml = fixture.file(new File(fixture.dir, "appserver.xml").getPath(), "<appserver><driver-callback url='http://127.0.0.1:"
                + callback.getPort() + "/connectInfo'/><http-connector protocol='http'/>"
                + "<resource name='jdbc/stax' type='javax.sql.DataSource' auth='Container'><param name='password' value='stax'/></resource></appserver>");
        // the server's jdbc/stax, named in another case, supplies the password and its name
        fixture.file("META-INF/stax-application.xml", "<stax-application><appid>sessiontest</appid><session-datasource>jdbc/stax</session-datasource>"
                + "<resource name='jdbc/Stax' type='javax.sql.DataSource' auth='Container'><param name='driverClassName' value='com.ralvalor.jdbc.Driver'/>"
                + "<param name='url' value='jdbc:stax://staxtest'/><param name='username' value='stax'/></resource>"
                + "<webapp context-root='/app' web-uri='webapp'/></stax-application>");
        fixture.file("webapp/WEB-INF/web.xml", WEB_XML);
        // The servlet is compiled before install so its class is inside the zip.
        fixture.compile("webapp/WEB-INF/classes", "demo.Db", SERVLET);
        fixture.install(serverXml);
    }

    @After
    public void tearDown() throws Exception {
        fixture.stop();
        callback.stop();
        // Clears a static on the driver class that outlives the server, so later tests in the same
        // JVM do not start with it set.
        com.ralvalor.jdbc.Driver.getDatabaseConnectInfoBaseURL = null;
    }

    private static Connection database() throws Exception {
        // Connects directly, without the server, to create the session table and check its rows.
        return DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/staxtest", "stax", "stax");
    }

    @Test
    public void servletReachesTheDatabaseThroughAStaxResource() throws Exception {
        fixture.start(serverXml, null);
        assertEquals("staxtest 42", AppFixture.get(fixture.url("/app/db")).body);
    }

    @Test
    public void sessionsSurviveARestart() throws Exception {
        String schema = new String(getClass().getResourceAsStream("/com/ralvalor/appserver/session/stax_sessions.sql").readAllBytes(), StandardCharsets.UTF_8);
        try (Connection conn = database()) {
            // The multiline regex blanks every line starting with --, so only the statements of
            // the script are executed.
            conn.createStatement().execute(schema.replaceAll("(?m)^--.*$", ""));
        }
        fixture.start(serverXml, null);
        AppFixture.Reply first = AppFixture.get(fixture.url("/app/count"));
        assertEquals("1", first.body);
        // The session id is taken from the first reply's cookie; [^;]+ stops before the cookie
        // attributes.
        Matcher matcher = Pattern.compile("JSESSIONID=([^;]+)").matcher(first.header("Set-Cookie"));
        assertTrue(matcher.find());
        String cookie = "Cookie: JSESSIONID=" + matcher.group(1);
        assertEquals("2", AppFixture.get(fixture.url("/app/count"), cookie).body);

        fixture.stop();
        // The restarted server starts with no sessions in memory, so a count of 3 shows the
        // session was loaded from the table.
        fixture.start(serverXml, null);
        assertEquals("3", AppFixture.get(fixture.url("/app/count"), cookie).body);

        try (Connection conn = database()) {
            // Exactly one row must exist for this session id under the app id set in
            // stax-application.xml.
            PreparedStatement stmt = conn.prepareStatement("select count(*) from stax_sessions where id = ? and app = ?");
            stmt.setString(1, matcher.group(1));
            stmt.setString(2, "sessiontest");
            ResultSet rs = stmt.executeQuery();
            rs.next();
            assertEquals(1, rs.getInt(1));
        }
    }
}
