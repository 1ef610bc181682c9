/*
 * Tests platform features of an installed app running in the fixture server. These include sign-in
 * through a callback server for private apps, periodic status reports, a realm from the
 * application config, plugin modules from a plugins folder, log forwarding, a licence key handed
 * to the app, and start and stop log lines. Each test builds the same one-servlet app through
 * install, adding server and app config fragments. It then checks HTTP replies, the callback
 * server's records, or messages that a handler collects from a named logger.
 */
package com.ralvalor.appserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import callback.CallbackServer;

import com.ralvalor.appserver.utils.FileHelper;

import com.thoughtworks.xstream.XStreamException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.servlet.ServletException;

import net.renrivel.appserver.webapp.FirstServletContextListener;
import net.renrivel.appserver.webapp.WebAppEngine;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Jobs 11, 12 and 15 to 18 (private application, status reports, realm, plugins, log forwarding,
 * licence key) and the start/stop log of every application.
 */
public class PlatformJobsTest {
    /**
     * Logs "served <uri>" through the servlet context and prints "page " followed by the licence
     * key, which the log forwarding and licence tests look for.
     */
    private static final String SERVLET = "package demo;\n"
            + "public class Hello extends javax.servlet.http.HttpServlet {\n"
            + "  protected void doGet(javax.servlet.http.HttpServletRequest req, javax.servlet.http.HttpServletResponse resp) throws java.io.IOException {\n"
            + "    getServletContext().log(\"served \" + req.getRequestURI());\n"
            + "    resp.getWriter().print(\"page \" + coldfusion.server.ServiceFactory.getLicenseService().getLicenseKey());\n"
            + "  }\n"
            + "}\n";
    /**
     * A body containing this text is the sign-in form rather than the protected page.
     */
    private static final String FORM = "name=\"password\"";

    private AppFixture fixture;
    private CallbackServer callback;
    private File pluginDir;
    private Logger logger;
    /**
     * A copy-on-write list lets server threads add messages while the test thread reads them.
     */
    private final List<String> logged = new CopyOnWriteArrayList<String>();
    private final Handler handler = new Handler() {
        public void publish(LogRecord record) {
            logged.add(record.getMessage());
        }

        public void flush() {
        }

        public void close() {
        }
    };

    @Before
    public void setUp() throws Exception {
        fixture = new AppFixture();
    }

    @After
    public void tearDown() throws Exception {
        fixture.stop();
        if (callback != null) {
            callback.stop();
        }
        if (logger != null) {
            logger.removeHandler(handler);
        }
        // Removes the jar, the test's plugin folder and then its parent; deleting a directory that
        // is not empty fails, so the plugins folder stays if it holds anything else.
        if (pluginDir != null) {
            new File(pluginDir, "mod.jar").delete();
            pluginDir.delete();
            pluginDir.getParentFile().delete();
        }
    }

    /** Installs an app serving demo.Hello at /hello; returns its server config file. */
    private File install(String serverXml, String staxXml, String webXml) throws Exception {
        fixture.file("META-INF/stax-application.xml", "<stax-application>" + staxXml + "<webapp context-root='/' web-uri='webapp'/></stax-application>");
        fixture.file("webapp/WEB-INF/web.xml", "<web-app><servlet><servlet-name>hello</servlet-name><servlet-class>demo.Hello</servlet-class></servlet>"
                + "<servlet-mapping><servlet-name>hello</servlet-name><url-pattern>/hello</url-pattern></servlet-mapping>" + webXml + "</web-app>");
        // The stub is read relative to the working directory and compiled into the app's own
        // classes folder, so the app carries the class at run time.
        String serviceFactory = new String(Files.readAllBytes(Paths.get("stubs/coldfusion/server/ServiceFactory.java")), StandardCharsets.UTF_8);
        fixture.compile("webapp/WEB-INF/classes", "coldfusion.server.ServiceFactory", serviceFactory);
        fixture.compile("webapp/WEB-INF/classes", "demo.Hello", SERVLET);
        File config = fixture.file(new File(fixture.dir, "server.xml").getPath(), "<appserver>" + serverXml + "</appserver>");
        fixture.install(config);
        return config;
    }

    private String callbackXml() throws Exception {
        // The second account's password holds / space ? # and %, which the sign-in test sends
        // encoded; storing the server in callback lets tearDown stop it.
        callback = CallbackServer.start(0, "T", "alice:secret,bob:a/b c?d#e%f", "jdbc:none/");
        return "<server-callback url='http://127.0.0.1:" + callback.getPort() + "' auth-token='T'/>";
    }

    private void capture(String loggerName) {
        logger = Logger.getLogger(loggerName);
        logger.addHandler(handler);
    }

    /**
     * Polls up to 100 times at 100 ms intervals, about 10 seconds, then asserts once more so a
     * timeout fails as an assertion.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 100 && !condition.call(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.call());
    }

    @Test
    public void privateApplicationSignsUsersInThroughTheCallbackServer() throws Exception {
        File config = install(callbackXml() + "<security-mode>private</security-mode>", "", "");
        fixture.start(config, null);
        String hello = fixture.url("/hello");

        // A targetUrl holding a quote and a < must be echoed into the form escaped as &quot; and
        // &lt;.
        assertTrue(AppFixture.get(hello + "?targetUrl=/x%22%3Cy").body.contains("value=\"/x&quot;&lt;y\""));
        assertTrue(AppFixture.request("POST", hello, "staxauth=1&username=alice&password=bad").body.contains(FORM));
        assertTrue(AppFixture.request("POST", hello, "staxauth=1&username=alice&password=").body.contains(FORM));
        // A good sign-in answers 302 to the target made absolute against the server, here the
        // hello URL itself.
        AppFixture.Reply login = AppFixture.request("POST", hello, "staxauth=1&username=alice&password=secret&targetUrl=/hello");
        assertEquals(302, login.status);
        assertEquals(hello, login.header("Location"));
        // Keeps only the name=value part of the cookie, before its first attribute.
        String cookie = login.header("Set-Cookie").split(";")[0];
        assertTrue(cookie, cookie.startsWith("stax-auth="));
        // URLEncoder keeps the special characters intact in the form body; 302 means the password
        // was accepted.
        assertEquals(302, AppFixture.request("POST", hello, "staxauth=1&username=bob&password=" + URLEncoder.encode("a/b c?d#e%f", "UTF-8")).status);
        // A protocol-relative target is not followed; the redirect goes back to the request URL
        // instead.
        AppFixture.Reply offsite = AppFixture.request("POST", hello, "staxauth=1&username=alice&password=secret&targetUrl=//elsewhere/");
        assertEquals(hello, offsite.header("Location"));
        assertTrue(AppFixture.get(hello, "Cookie: " + cookie).body.startsWith("page "));
        assertTrue(AppFixture.get(hello, "Cookie: stax-auth=unknown").body.contains(FORM));
        // All the sign-ins and cookie checks above together caused exactly one renewal at the
        // callback server.
        assertEquals(1, callback.getRenewCount());

        // a new server does not know the ticket: one renewal, then it is remembered
        fixture.stop();
        fixture.start(config, null);
        assertTrue(AppFixture.get(fixture.url("/hello"), "Cookie: " + cookie).body.startsWith("page "));
        assertTrue(AppFixture.get(fixture.url("/hello"), "Cookie: " + cookie).body.startsWith("page "));
        assertEquals(2, callback.getRenewCount());

        // A reply whose root element is another type must make readResult throw rather than return
        // it.
        ServerCallbackClient client = new ServerCallbackClient("http://127.0.0.1:" + callback.getPort(), "T");
        try {
            client.readResult(new ByteArrayInputStream("<com.ralvalor.appserver.config.ParamConfig><name>a</name></com.ralvalor.appserver.config.ParamConfig>".getBytes()));
            fail("a reply of another type is read");
        } catch (XStreamException expected) {
        }
    }

    @Test
    public void privateApplicationWithoutCallbackConfigDoesNotStart() throws Exception {
        // No callback fragment is given, so a private app has no way to sign users in and start
        // must refuse.
        File config = install("<security-mode>private</security-mode>", "", "");
        File installDir = new File(fixture.dir, "install");
        StaxAppServer server = new StaxAppServer(installDir.getPath(), new File(fixture.dir, "work").getPath(),
                StaxAppServer.class.getClassLoader(), new String[0], AppFixture.freePort(),
                ApplicationInstaller.getInstalledConfiguration(installDir, config, new String[0]), null);
        try {
            server.start();
            fail();
        } catch (ServletException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("without configuring server callbacks"));
        }
    }

    /**
     * Counts live threads named requestMonitor, the thread the test expects to send status
     * reports.
     */
    private static long monitorThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("requestMonitor")).count();
    }

    @Test
    public void reportsActiveThenIdle() throws Exception {
        // The baseline is taken before start, so monitor threads from elsewhere in the JVM do not
        // upset the final check.
        long monitors = monitorThreads();
        // A one-second interval makes reports arrive quickly; after one request the first report
        // is ACTIVE, and a later one turns IDLE.
        fixture.start(install(callbackXml() + "<status-interval>1</status-interval>", "", ""), null);
        AppFixture.get(fixture.url("/hello"));
        waitFor(() -> callback.getStates().contains("IDLE"));
        assertEquals("ACTIVE", callback.getStates().get(0));

        AppFixture.get(fixture.url("/hello"));
        // A second request must make the latest report ACTIVE again.
        waitFor(() -> callback.getStates().get(callback.getStates().size() - 1).equals("ACTIVE"));

        // the reports end with the server
        fixture.stop();
        // Once the server stops, the thread count returns to the baseline.
        waitFor(() -> monitorThreads() == monitors);
    }

    @Test
    public void realmFromTheApplicationConfigProtectsPages() throws Exception {
        // Capturing starts before start so the realm messages logged while the app starts are
        // collected.
        capture("WebAppEngine");
        File users = fixture.file(new File(fixture.dir, "users.xml").getPath(),
                "<tomcat-users><user name='alice' password='secret' roles='staff'/></tomcat-users>");
        fixture.start(install("", "<realm><param name='className' value='org.apache.catalina.realm.MemoryRealm'/>"
                + "<param name='pathname' value='" + users + "'/><param name='connectionPassword' value='dbsecret'/></realm>",
                "<security-constraint><web-resource-collection><web-resource-name>all</web-resource-name><url-pattern>/*</url-pattern>"
                + "</web-resource-collection><auth-constraint><role-name>staff</role-name></auth-constraint></security-constraint>"
                + "<login-config><auth-method>BASIC</auth-method></login-config><security-role><role-name>staff</role-name></security-role>"), null);

        // Basic auth sends base64 of user:password; the right password gives 200 and a wrong one
        // 401.
        assertEquals(200, AppFixture.get(fixture.url("/hello"), "Authorization: Basic " + base64("alice:secret")).status);
        assertEquals(401, AppFixture.get(fixture.url("/hello"), "Authorization: Basic " + base64("alice:wrong")).status);
        // The realm's connectionPassword must appear in the log only masked.
        assertTrue(logged.toString(), logged.contains("realm - applied connectionPassword=****"));
    }

    private static String base64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void startsAPluginModuleFromThePluginsFolder() throws Exception {
        fixture.compile("plugin-classes", "plug.Mod", "package plug;\n"
                + "public class Mod implements com.cloudbees.appserver.AppServerModule {\n"
                + "  public boolean init(com.ralvalor.appserver.config.ResourceConfig rc, org.apache.catalina.Context context,\n"
                + "      com.ralvalor.appserver.IAppServerConfiguration config) {\n"
                + "    System.setProperty(\"plug.init\", rc.getName() + \" \" + rc.getValue());\n"
                + "    return true;\n"
                + "  }\n"
                + "}\n");
        // The folder name comes from the fixture's unique directory, so runs do not share a plugin
        // folder.
        String path = "test-" + fixture.dir.getName();
        // The plugins folder is looked up beside the jar or directory that holds WebAppEngine.
        pluginDir = new File(FileHelper.getJarDirectory(WebAppEngine.class), "plugins/" + path);
        pluginDir.mkdirs();
        AppFixture.zip(new File(fixture.src, "plugin-classes"), new File(pluginDir, "mod.jar"));
        capture("WebAppEngine");

        // The module resource names the class, its plugins subfolder and the resource it receives;
        // init gets the settings resource and records "settings v1" in a system property.
        fixture.start(install("", "<resource name='svc' type='com.cloudbees.appserver.AppServerModule'><param name='module' value='plug.Mod'/>"
                + "<param name='path' value='" + path + "'/><param name='resource' value='settings'/></resource>"
                + "<resource name='settings' type='jndi' value='v1'/>", ""), null);

        assertEquals("settings v1", System.getProperty("plug.init"));
        assertTrue(logged.toString(), logged.contains("Service: svc enabled"));
    }

    @Test
    public void forwardsTheApplicationLogToTheLogService() throws Exception {
        // Called only to start the callback server; its fragment is not used, and baseUrl points
        // log forwarding at the same server.
        callbackXml();
        fixture.start(install("<param name='stax.logging.license' value='LIC'/><param name='stax.logging.source' value='SRC'/>"
                + "<param name='stax.logging.baseUrl' value='http://127.0.0.1:" + callback.getPort() + "'/>", "", ""), null);
        AppFixture.get(fixture.url("/hello"));

        // A forwarded line carries the licence and source params, the level and the message, as in
        // "LIC SRC INFO served /hello".
        assertTrue(callback.getLogLines().toString(), callback.getLogLines().contains("LIC SRC INFO served /hello"));
    }

    @Test
    public void handsTheColdFusionLicenceKeyToTheApplication() throws Exception {
        fixture.start(install("<coldfusion-license>KEY-1</coldfusion-license>", "", ""), null);

        // Polls for up to about 10 seconds until the page shows the configured key.
        waitFor(() -> AppFixture.get(fixture.url("/hello")).body.equals("page KEY-1"));
    }

    @Test
    public void logsTheStartAndStopOfEachApplication() throws Exception {
        // The listener logs under its class name; stop runs before the asserts so the stop message
        // has been logged.
        capture(FirstServletContextListener.class.getName());
        fixture.start(install("", "", ""), null);
        fixture.stop();

        assertTrue(logged.toString(), logged.contains("application started: /"));
        assertTrue(logged.toString(), logged.contains("application stopped: /"));
    }
}
