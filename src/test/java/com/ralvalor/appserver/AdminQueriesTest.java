/*
 * Starts the server on a small fixture application and checks over HTTP the /_stax queries on the
 * main port and on the admin port, which is the main port plus 1000. It also checks the JMX REST
 * resources with their auth and error statuses. A third test checks that neither the query valve
 * nor the admin engine appears when the server runs without a server.xml. stopServer runs after
 * each test and stops whichever of fixture and callback server was started.
 */
package com.ralvalor.appserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import callback.CallbackServer;

import java.io.File;
import java.io.IOException;
import java.net.Socket;

import org.junit.After;
import org.junit.Test;

/**
 * Jobs 8 to 10: the /_stax queries on the main port, the admin engine on port + 1000, JMX over REST.
 */
public class AdminQueriesTest {
    private CallbackServer callback;
    private AppFixture fixture;
    /**
     * Admin base URL, the main port plus 1000; set by startServer.
     */
    private String admin;

    /** An app whose ROOT context also holds a file at /_stax/status, so a missing valve shows. */
    private AppFixture app() throws IOException {
        AppFixture app = new AppFixture();
        // The descriptor maps the webapp folder to the root context, so webapp/_stax/status is
        // served at /_stax/status unless a valve answers first.
        app.file("META-INF/stax-application.xml", "<stax-application><webapp context-root='/' web-uri='webapp'/></stax-application>");
        app.file("webapp/index.html", "index");
        app.file("webapp/_stax/status", "file");
        return app;
    }

    /** Runs the app with a callback URL and the admin engine enabled. */
    private void startServer() throws Exception {
        callback = CallbackServer.start(0, "tok", "", null);
        fixture = app();
        // Carries the callback URL and the auth-token tok, the same token the JMX requests send
        // below.
        File serverXml = fixture.file(new File(fixture.dir, "server.xml").getPath(), "<appserver><server-callback url='http://127.0.0.1:"
                + callback.getPort() + "' auth-token='tok'/><status-interval>600</status-interval><admin-engine enabled='true'/></appserver>");
        fixture.install(serverXml);
        fixture.start(serverXml, null);
        admin = "http://127.0.0.1:" + (fixture.port + 1000);
    }

    @After
    public void stopServer() throws Exception {
        if (fixture != null) {
            fixture.stop();
        }
        if (callback != null) {
            callback.stop();
        }
    }

    @Test
    public void queriesOnTheMainAndAdminPorts() throws Exception {
        startServer();
        for (String base : new String[] {fixture.url(""), admin}) {
            // The fixture holds a file at this path, so a StatusResult body shows the valve
            // answered instead of the application.
            assertTrue(AppFixture.get(base + "/_stax/status").body.contains("<StatusResult status=\"active\"/>"));
            assertTrue(AppFixture.get(base + "/_stax/threads").body.contains("<frame className="));
            // An unknown /_stax path is a 404, not a fall-through to the application.
            assertEquals(404, AppFixture.get(base + "/_stax/other").status);
            String stats = AppFixture.get(base + "/_stax/stats").body;
            assertTrue(stats, stats.contains("<StatsResult>") && stats.contains("<stat name=\"memory.heap.used\""));
        }
        // The format parameter switches the output to JSON or to properties text.
        assertTrue(AppFixture.get(fixture.url("/_stax/stats?format=json")).body.contains("\"StatsResult\""));
        assertTrue(AppFixture.get(fixture.url("/_stax/threads?format=json")).body.contains("\"ThreadsResult\""));
        assertTrue(AppFixture.get(fixture.url("/_stax/stats?format=properties")).body.contains("\nmemory.heap.used="));
        // showAll adds Tomcat's beans, keyed as bean name plus attribute, such as the HTTP
        // connector's request count.
        String all = AppFixture.get(fixture.url("/_stax/stats?showAll=true")).body;
        assertTrue(all.contains("localEngine:name=http-" + fixture.port + ",type=GlobalRequestProcessor.requestCount"));
        assertEquals("index", AppFixture.get(fixture.url("/")).body);
    }

    @Test
    public void jmxOverRest() throws Exception {
        startServer();
        String jmx = admin + "/_stax/jmx";
        String auth = "x-stax-auth: tok";
        // The token comes as the authtoken query parameter here and as the x-stax-auth header
        // below; either one is accepted.
        String list = AppFixture.get(jmx + "/?authtoken=tok").body;
        assertTrue(list.contains("<mbean>java.lang:type=Memory</mbean>") && list.contains("<mbean>localEngine:"));
        String info = AppFixture.get(jmx + "/java.lang:type=Memory/info", auth).body;
        assertTrue(info, info.contains("<operation name=\"gc\" returnType=\"void\"") && info.contains("name=\"HeapMemoryUsage\""));
        // HeapMemoryUsage is CompositeData, which toText renders as {key=value, ...} starting with
        // committed.
        assertTrue(AppFixture.get(jmx + "/java.lang:type=Memory", auth).body.contains("CompositeData\">{committed="));
        // Tomcat's names hold '/'
        assertTrue(AppFixture.get(jmx + "/localEngine:type=Manager,path=/,host=localhost", auth).body.contains("<attribute name=\"activeSessions\""));

        assertTrue(AppFixture.request("POST", jmx + "/java.lang:type=Memory/invoke/gc", "authtoken=tok").body.contains("<invokeResult operation=\"gc\"/>"));
        long id = Thread.currentThread().getId();
        // Sending p0 and p1 selects getThreadInfo(long, int) over the one-parameter overload.
        String thread = AppFixture.request("POST", jmx + "/java.lang:type=Threading/invoke/getThreadInfo", "p0=" + id + "&p1=1", auth).body;
        assertTrue(thread, thread.contains("threadId=" + id + ","));

        assertEquals(401, AppFixture.get(jmx + "/").status);
        assertEquals(401, AppFixture.get(jmx + "/", "x-stax-auth: nope").status);
        // A wrong query token is refused even alongside the right header.
        assertEquals(401, AppFixture.get(jmx + "/?authtoken=nope", auth).status);
        // Unknown beans and operations answer 404 from MBeanHandler, MBeanInfoHandler and
        // MBeanInvokeHandler alike.
        assertEquals(404, AppFixture.get(jmx + "/java.lang:type=Nope", auth).status);
        assertEquals(404, AppFixture.get(jmx + "/java.lang:type=Nope/info", auth).status);
        assertEquals(404, AppFixture.request("POST", jmx + "/java.lang:type=Memory/invoke/nope", "", auth).status);
        assertEquals(400, AppFixture.get(jmx + "/a:b=%zz", auth).status);
        assertEquals(400, AppFixture.get(jmx + "/a:b=[c]", auth).status);
        assertEquals(501, AppFixture.request("PUT", jmx + "/java.lang:type=Memory", null, auth).status);
        // The invoke path belongs to MBeanInvokeHandler, which handles only POST, so GET falls to
        // the 501 default.
        assertEquals(501, AppFixture.get(jmx + "/java.lang:type=Memory/invoke/gc", auth).status);
    }

    @Test
    public void noQueryValveWithoutCallbackAndNoAdminEngineWhenDisabled() throws Exception {
        fixture = app();
        // Installed and started without server.xml, so there is no callback and no admin engine.
        fixture.install(null);
        fixture.start(null, null);
        assertEquals("file", AppFixture.get(fixture.url("/_stax/status")).body);
        try {
            // A refused connection on the admin port is the expected outcome.
            new Socket("127.0.0.1", fixture.port + 1000).close();
            fail("admin engine listens");
        } catch (IOException expected) {
        }
    }
}
