/*
 * Lays out an application's sources in a fresh folder, compiles classes into it, zips and installs
 * it, and then runs a server on the installed copy inside the test JVM. A test writes files with
 * file and compile, then calls install to unpack into dir/install. Next it calls start, which
 * reads that install folder and blocks until the chosen port accepts connections; stop shuts the
 * server down. The static helpers send one HTTP request without following redirects, or run a main
 * class in a child JVM, and return either result as a Reply.
 */
package com.ralvalor.appserver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.tools.ToolProvider;

/**
 * Builds an application folder, zips and installs it, and runs a server on it in this JVM.
 * Files go under target/fixtures; the server's -dir is {@link #dir}, the app's sources {@link #src}.
 */
public class AppFixture {
    /**
     * Under the test runner the surefire property holds the test class path, and elsewhere the
     * JVM's own class path is used, so compiled sources and child JVMs see the same classes as the
     * test.
     */
    public static final String CLASSPATH = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
    public final File dir;
    public final File src;
    /**
     * Set by start and read by url, so url is only meaningful after start.
     */
    public int port;
    private StaxAppServer server;
    private Thread thread;

    public AppFixture() throws IOException {
        File root = new File("target/fixtures");
        root.mkdirs();
        // createTempDirectory picks a unique name under target/fixtures, so two fixtures never
        // share files, and the absolute path keeps paths given to the server independent of the
        // working directory.
        dir = Files.createTempDirectory(root.toPath(), "app").toFile().getAbsoluteFile();
        src = new File(dir, "src");
    }

    /** Writes text to a file under the app's sources (or an absolute path) and returns it. */
    public File file(String path, String text) throws IOException {
        // Relative paths land under src and so end up in the zip, while absolute paths, such as
        // server config files directly under dir, stay outside the app.
        File file = new File(path).isAbsolute() ? new File(path) : new File(src, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /** Compiles one class from its source into the classes folder under the app's sources. */
    public void compile(String classesDir, String className, String source) throws IOException {
        // The .java file goes under dir/java rather than src, so the source itself is not zipped
        // into the app; only the class files under src are.
        File srcFile = new File(dir, "java/" + className.replace('.', '/') + ".java");
        file(srcFile.getPath(), source);
        File out = new File(src, classesDir);
        out.mkdirs();
        // Null streams make javac use the standard streams, so compile errors appear on stderr
        // before the exception below.
        int rc = ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", CLASSPATH, "-d", out.getPath(), srcFile.getPath());
        if (rc != 0) {
            throw new IOException("cannot compile " + className);
        }
    }

    /** Zips a folder (the app's sources by default) into the given file. */
    public static File zip(File folder, File zipFile) throws IOException {
        ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipFile));
        try {
            // Entry names are relative to folder, so src/META-INF/application.xml becomes
            // META-INF/application.xml in the zip.
            addToZip(zos, folder, "");
        } finally {
            zos.close();
        }
        return zipFile;
    }

    private static void addToZip(ZipOutputStream zos, File folder, String prefix) throws IOException {
        // Directories add no entries of their own, only their files do, so an empty folder leaves
        // nothing in the zip.
        for (File file : folder.listFiles()) {
            if (file.isDirectory()) {
                addToZip(zos, file, prefix + file.getName() + "/");
            } else {
                zos.putNextEntry(new ZipEntry(prefix + file.getName()));
                zos.write(Files.readAllBytes(file.toPath()));
                zos.closeEntry();
            }
        }
    }

    public File zip() throws IOException {
        // app.zip is written to dir, not src, so a later call does not zip the previous archive
        // into the new one.
        return zip(src, new File(dir, "app.zip"));
    }

    /** Zips the app's sources and installs them into dir/install, as -install does. */
    public IAppServerConfiguration install(File serverXml, String... environments) throws IOException {
        // Each call zips src again, so files written since the last install are included.
        return ApplicationInstaller.installApplicationZipFile(zip().getPath(), new File(dir, "install"), serverXml, environments);
    }

    /** Starts a server on the installed app on a free port and waits until it answers. */
    public void start(File serverXml, String repository, String... environments) throws Exception {
        port = freePort();
        // Reads the configuration from dir/install, so install must have run before start.
        IAppServerConfiguration config = ApplicationInstaller.getInstalledConfiguration(new File(dir, "install"), serverXml, environments);
        server = new StaxAppServer(new File(dir, "install").getPath(), new File(dir, "work").getPath(),
                StaxAppServer.class.getClassLoader(), new String[0], port, config, repository);
        // server.start runs on its own thread; an exception there is only printed, so a failed
        // start shows up as waitForPort timing out.
        thread = new Thread() {
            public void run() {
                try {
                    server.start();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        // A daemon thread does not keep the JVM alive if the server never stops.
        thread.setDaemon(true);
        thread.start();
        waitForPort(port);
    }

    public void stop() throws InterruptedException {
        // Lets tearDown call stop whether or not start ran; a second call does nothing because
        // server is reset to null.
        if (server != null) {
            server.stop();
            thread.interrupt();
            // Waits at most 10 seconds for the server thread to end.
            thread.join(10000);
            server = null;
        }
    }

    public String url(String path) {
        return "http://127.0.0.1:" + port + path;
    }

    /** A port that is free, and free 1000 above too (the admin engine's). */
    public static int freePort() throws IOException {
        while (true) {
            ServerSocket socket = new ServerSocket(0);
            int port = socket.getLocalPort();
            socket.close();
            if (port + 1000 < 65536 && isFree(port + 1000)) {
                return port;
            }
        }
    }

    private static boolean isFree(int port) {
        try {
            new ServerSocket(port).close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Retries a connection 600 times with 100 ms pauses, so it gives up after about a minute.
     */
    public static void waitForPort(int port) throws Exception {
        for (int i = 0; i < 600; i++) {
            try {
                new Socket("127.0.0.1", port).close();
                return;
            } catch (IOException e) {
                Thread.sleep(100);
            }
        }
        throw new IOException("nothing listens on " + port);
    }

    /**
     * From request it holds the HTTP status, body and connection; from java it holds the exit code
     * and output with connection left null, so header only works on HTTP replies.
     */
    public static class Reply {
        public int status;
        public String body;
        public HttpURLConnection connection;

        public String header(String name) {
            return connection.getHeaderField(name);
        }
    }

    /** One request without following redirects; headers are given as "Name: value". */
    public static Reply request(String method, String url, String body, String... headers) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod(method);
        for (String header : headers) {
            // Splits at the first colon and trims the value, so later colons stay in the value; a
            // header without a colon makes substring throw.
            int colon = header.indexOf(':');
            connection.setRequestProperty(header.substring(0, colon), header.substring(colon + 1).trim());
        }
        // With a body the request is sent as a form post; a null body sends nothing.
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = connection.getOutputStream();
            out.write(body.getBytes(StandardCharsets.UTF_8));
            out.close();
        }
        Reply reply = new Reply();
        reply.connection = connection;
        reply.status = connection.getResponseCode();
        // For statuses of 400 and above HttpURLConnection throws from getInputStream, so the error
        // stream is read instead; it can be null when the reply has no body, which gives an empty
        // string.
        InputStream in = reply.status < 400 ? connection.getInputStream() : connection.getErrorStream();
        reply.body = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        return reply;
    }

    public static Reply get(String url, String... headers) throws IOException {
        return request("GET", url, null, headers);
    }

    /** Runs a main class in a new JVM as a user would; returns its exit code and output. */
    public static Reply java(String mainClass, String... args) throws Exception {
        List<String> command = new ArrayList<String>();
        command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        command.add("-cp");
        command.add(CLASSPATH);
        command.add(mainClass);
        for (String arg : args) {
            command.add(arg);
        }
        // stderr is merged into stdout, and the output is read to its end before waitFor, so the
        // child cannot block on a full pipe.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        process.getInputStream().transferTo(output);
        Reply reply = new Reply();
        reply.status = process.waitFor();
        reply.body = output.toString("UTF-8");
        return reply;
    }
}
