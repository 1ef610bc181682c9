/*
 * Tests that drive the app server end to end. Each test builds an application through AppFixture,
 * then installs and runs it either through the fixture or through the StaxAppServer, SnazAppServer
 * or StaxAppServerDaemon entry points. The checks cover HTTP replies, the files unpacked into the
 * repository and the install directory, and the exit codes and messages for bad command lines. The
 * compiled servlet packs several facts into a single reply, so one request can check context
 * params, system properties, module classes, query decoding and forwarded headers. tearDown stops
 * whatever a test left running.
 */
package com.ralvalor.appserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.After;
import org.junit.Test;

/**
 * Jobs 1 to 7: install, run, fetch modules only, command-line mistakes, the other entries.
 */
public class ServerJobsTest {
    /**
     * The servlet prints six fields separated by "|": greeting, hello.dir, the two module class
     * names, the length of q, the remote address and the scheme. It looks up each module class
     * with Class.forName, so a missing module shows as "missing acme.X" in the reply rather than
     * as an error. The length of q shows how the query was decoded: %C3%A9t%C3%A9 is five bytes,
     * which gives 3 characters as UTF-8 but 5 as ISO-8859-1.
     */
    private static final String SERVLET = "package demo;\n"
            + "public class Hello extends javax.servlet.http.HttpServlet {\n"
            + "  protected void doGet(javax.servlet.http.HttpServletRequest req, javax.servlet.http.HttpServletResponse resp) throws java.io.IOException {\n"
            + "    String modules;\n"
            + "    try { modules = Class.forName(\"acme.App\").getName() + \",\" + Class.forName(\"acme.Web\").getName(); }\n"
            + "    catch (ClassNotFoundException e) { modules = \"missing \" + e.getMessage(); }\n"
            + "    resp.getWriter().print(getServletContext().getInitParameter(\"greeting\") + \"|\" + System.getProperty(\"hello.dir\") + \"|\"\n"
            + "        + modules + \"|\" + req.getParameter(\"q\").length() + \"|\" + req.getRemoteAddr() + \"|\" + req.getScheme());\n"
            + "  }\n"
            + "}\n";
    /**
     * Maps demo.Hello to /hello, the path the tests request.
     */
    private static final String WEB_XML = "<web-app><servlet><servlet-name>hello</servlet-name><servlet-class>demo.Hello</servlet-class></servlet>"
            + "<servlet-mapping><servlet-name>hello</servlet-name><url-pattern>/hello</url-pattern></servlet-mapping></web-app>";

    private AppFixture fixture;
    /**
     * Only the SnazAppServer test sets this, for the JVM it starts; tearDown destroys it so the
     * port is freed.
     */
    private Process process;

    @After
    public void tearDown() throws Exception {
        // Both checks are needed because a test can fail before assigning either field.
        if (fixture != null) {
            fixture.stop();
        }
        if (process != null) {
            process.destroy();
        }
    }

    /** A V1 app with an app-level and a web-level module in a repository; returns the repository. */
    private File v1App() throws Exception {
        // The application declares acme/app 1.0 at application level and acme/web 1.0 inside the
        // webapp. The hello.dir property uses ${webapp.dir}, which the run test expects to resolve
        // to install/webapp under fixture.dir.
        fixture = new AppFixture();
        File repo = new File(fixture.dir, "repo");
        module(repo, "App");
        module(repo, "Web");
        fixture.file("META-INF/stax-application.xml", "<stax-application><dependency org='acme' name='app' rev='1.0'/>"
                + "<webapp context-root='/' web-uri='webapp'><dependency org='acme' name='web' rev='1.0'/>"
                + "<system-property name='hello.dir' value='${webapp.dir}/x'/><context-param name='greeting' value='hi'/></webapp></stax-application>");
        fixture.file("webapp/index.html", "<h1>index</h1>");
        fixture.file("webapp/WEB-INF/web.xml", WEB_XML);
        fixture.compile("webapp/WEB-INF/classes", "demo.Hello", SERVLET);
        return repo;
    }

    /**
     * Builds a one-class module and places it in the repository as a zip. For "Web" it compiles
     * acme.Web, jars it into web-module/lib/web.jar, and writes a stax-module.xml that lists that
     * jar. It then zips the module folder to repo/acme/web/web-1.0.zip, which is the
     * org/name/name-rev.zip layout the server is expected to look up.
     */
    private void module(File repo, String className) throws Exception {
        String name = className.toLowerCase();
        fixture.compile(name + "-classes", "acme." + className, "package acme; public class " + className + " {}");
        File moduleDir = new File(fixture.dir, name + "-module");
        new File(moduleDir, "lib").mkdirs();
        AppFixture.zip(new File(fixture.src, name + "-classes"), new File(moduleDir, "lib/" + name + ".jar"));
        fixture.file(new File(moduleDir, "META-INF/stax-module.xml").getPath(), "<module><classpath>lib/" + name + ".jar</classpath></module>");
        new File(repo, "acme/" + name).mkdirs();
        AppFixture.zip(moduleDir, new File(repo, "acme/" + name + "/" + name + "-1.0.zip"));
    }

    @Test
    public void installsAndRunsAV1AppWithModules() throws Exception {
        File repo = v1App();
        fixture.install(null);
        fixture.start(null, repo.getPath());

        assertEquals("<h1>index</h1>", AppFixture.get(fixture.url("/")).body);
        AppFixture.Reply reply = AppFixture.get(fixture.url("/hello?q=%C3%A9t%C3%A9"), "X-Forwarded-For: 10.1.2.3", "X-Forwarded-Proto: https");
        // This is the resolved ${webapp.dir}; the servlet appends "/x" to it via the hello.dir
        // property.
        String webappDir = new File(fixture.dir, "install/webapp").getPath();
        assertEquals("hi|" + webappDir + "/x|acme.App,acme.Web|3|10.1.2.3|https", reply.body);
    }

    @Test
    public void installsAndRunsAV2AppWithTwoWarModules() throws Exception {
        fixture = new AppFixture();
        fixture.file("META-INF/application.xml", "<application>"
                + "<module><web><web-uri>one.war</web-uri><context-root>/one</context-root></web></module>"
                + "<module><web><web-uri>two.war</web-uri><context-root>/two</context-root></web></module></application>");
        for (String name : new String[] {"one", "two"}) {
            fixture.file(name + "/index.html", name + " page");
            // Each war is zipped from its source folder.
            AppFixture.zip(new File(fixture.src, name), new File(fixture.src, name + ".war"));
        }
        // The loose index pages are deleted so the pages the test then requests can only come from
        // inside the .war archives.
        new File(fixture.src, "one/index.html").delete();
        new File(fixture.src, "two/index.html").delete();
        fixture.install(null);
        fixture.start(null, null);

        // "/one/" has no file name, so the test relies on the server serving index.html for the
        // folder.
        assertEquals("one page", AppFixture.get(fixture.url("/one/")).body);
        assertEquals("two page", AppFixture.get(fixture.url("/two/index.html")).body);
    }

    @Test
    public void installFetchesModulesAndFetchModulesOnlyStartsNothing() throws Exception {
        File repo = v1App();
        File zip = fixture.zip();
        String dir = fixture.dir.getPath();
        // The reply body is passed as the assertion message so a non-zero exit shows the server's
        // output.
        AppFixture.Reply install = AppFixture.java("com.ralvalor.appserver.StaxAppServer", "-dir", dir, "-install", zip.getPath(), "-repository", repo.getPath());
        assertEquals(install.body, 0, install.status);
        // The zip alone was put in the repository; the unpacked repo/acme/web/1.0 shows that
        // install fetched the module.
        assertTrue(new File(repo, "acme/web/1.0/lib/web.jar").isFile());
        assertTrue(new File(dir, "install/webapp/WEB-INF/classes/demo/Hello.class").isFile());

        // Removing the unpacked app module while its zip stays lets the next run show that
        // -fetchModulesOnly unpacks it again.
        deleteTree(new File(repo, "acme/app/1.0"));
        int port = AppFixture.freePort();
        AppFixture.Reply fetch = AppFixture.java("com.ralvalor.appserver.StaxAppServer", "-dir", dir, "-port", "" + port,
                "-repository", repo.getPath(), "-fetchModulesOnly");
        assertEquals(fetch.body, 0, fetch.status);
        assertTrue(new File(repo, "acme/app/1.0/META-INF/stax-module.xml").isFile());
        // The missing Tomcat connector start line shows the run stopped after fetching, although a
        // free port was given.
        assertFalse(fetch.body.contains("Starting Coyote"));

        // With both the zip and the unpacked folder gone, install has no source for acme/web, and
        // its message names the module as org/name-rev.
        new File(repo, "acme/web/web-1.0.zip").delete();
        deleteTree(new File(repo, "acme/web/1.0"));
        AppFixture.Reply missing = AppFixture.java("com.ralvalor.appserver.StaxAppServer", "-dir", dir, "-install", zip.getPath(), "-repository", repo.getPath());
        assertTrue(missing.body, missing.body.contains("Missing module acme/web-1.0"));
    }

    /**
     * Removes children before their parent, because File.delete fails on a folder that is not
     * empty. listFiles returns null for a plain file or a missing path, which ends the recursion
     * there.
     */
    private static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        file.delete();
    }

    @Test
    public void commandLineMistakes() throws Exception {
        String main = "com.ralvalor.appserver.StaxAppServer";
        // Option errors (no -dir, a non-numeric port, an unknown option) exit with 255 and print
        // the usage text.
        AppFixture.Reply noDir = AppFixture.java(main, "-port", "8");
        assertEquals(255, noDir.status);
        assertTrue(noDir.body, noDir.body.contains("Missing required options: dir") && noDir.body.contains("usage: appserver"));
        assertEquals(255, AppFixture.java(main, "-dir", "x", "-port", "eighty").status);
        assertEquals(255, AppFixture.java(main, "-dir", "x", "-bogus").status);
        // Errors found after parsing exit with 253 instead: a missing install zip here, and a
        // directory with nothing installed below.
        AppFixture.Reply noZip = AppFixture.java(main, "-dir", "target/nowhere", "-install", "target/none.zip");
        assertEquals(253, noZip.status);
        assertTrue(noZip.body.contains("file does not exist"));
        AppFixture.Reply notInstalled = AppFixture.java("com.ralvalor.appserver.SnazAppServer", "-dir", "target/nowhere");
        assertEquals(253, notInstalled.status);
        assertTrue(notInstalled.body.contains("application is not installed"));
    }

    @Test
    public void snazAppServerInstallsAndRuns() throws Exception {
        File repo = v1App();
        String dir = fixture.dir.getPath();
        String main = "com.ralvalor.appserver.SnazAppServer";
        assertEquals(0, AppFixture.java(main, "-dir", dir, "-install", fixture.zip().getPath(), "-repository", repo.getPath()).status);
        int port = AppFixture.freePort();
        // SnazAppServer runs in its own JVM on the test classpath. The process is kept in a field
        // so tearDown can destroy it, because it keeps serving after the test ends.
        java.util.List<String> command = new java.util.ArrayList<String>(java.util.Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", AppFixture.CLASSPATH, main,
                "-dir", dir, "-port", "" + port, "-repository", repo.getPath()));
        // Output goes to snaz.log in the app directory rather than into the test's own output.
        process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(new File(dir, "snaz.log")).start();
        AppFixture.waitForPort(port);
        assertEquals("<h1>index</h1>", AppFixture.get("http://127.0.0.1:" + port + "/").body);
    }

    @Test
    public void daemonServesTheAppAfterInit() throws Exception {
        File repo = v1App();
        fixture.install(null);
        final int port = AppFixture.freePort();
        final StaxAppServerDaemon daemon = new StaxAppServerDaemon();
        // init takes the same arguments as the command line; start is then called separately.
        daemon.init(new String[] {"-dir", fixture.dir.getPath(), "-port", "" + port, "-repository", repo.getPath()});
        // start runs off the test thread so the test can go on to wait for the port and send its
        // request.
        Thread thread = new Thread() {
            public void run() {
                try {
                    daemon.start();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        // Making it a daemon thread stops it from keeping the test JVM alive after the test.
        thread.setDaemon(true);
        thread.start();
        AppFixture.waitForPort(port);
        // Only the "hi|" prefix is checked, because the rest of the reply depends on the request.
        assertTrue(AppFixture.get("http://127.0.0.1:" + port + "/hello?q=a").body.startsWith("hi|"));
    }

    @Test
    public void appPrintsHelloWorld() throws Exception {
        // The printed text ends with a line break, which trim removes before comparing.
        assertEquals("Hello World!", AppFixture.java("com.ralvalor.App").body.trim());
    }
}
