package com.ralvalor.appserver;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;

import org.apache.catalina.LifecycleException;
import org.apache.catalina.startup.Embedded;

/**
 * TomcatServerBase implements the base functionality required in order to run Tomcat server.
 * Subclasses should implement the loadEngines method in order to load the relevant Tomcat engines.
 */
public abstract class TomcatServerBase extends I18NObject {

    // =========================================================== Member Fields

    protected String catalinaHome;
    private Embedded container;

    protected static Logger logger = Logger.getLogger("appserver");

    // ============================================================= Constructors

    /** Create the Tomcat server; call init to set Tomcat's home directory.
     */
    protected TomcatServerBase() {
    }

    protected void init(String catalinaHome) {
        this.catalinaHome = catalinaHome;
    }

    // ================================================== Instance Methods

    /**
     * Ensure the Tomcat's configuration exists (creating it if needed using default settings)
     */
    private void initConfiguration() throws IOException {
        // Defaults are written only when the directory is absent. An existing directory is used as
        // is.
        File configurationDirFile = new File(catalinaHome);
        if (configurationDirFile.exists()) {
            logger.info(getMessage("TomcatServerBase.usingConfiguration", catalinaHome));
        } else {
            logger.info(getMessage("TomcatServerBase.creatingConfiguration", catalinaHome));
            configurationDirFile.mkdirs();

            File confDir = new File(configurationDirFile, "conf");
            confDir.mkdir();
            // A missing classpath resource throws FileNotFoundException, which start reports as a
            // configuration failure.
            copyFile("/conf/tomcat-users.xml", new File(confDir, "tomcat-users.xml"));
            copyFile("/conf/web.xml", new File(confDir, "web.xml"));

            File webappsDir = new File(configurationDirFile, "webapps");
            webappsDir.mkdir();
        }
    }

    /** Copy the named resource to the named file.
     * @param fromPath Classpath path of the source resource.
     * @param toFile File containing the target resource.
     */
    private void copyFile(String fromPath, File toFile) throws IOException {
        // The leading slash resolves the path from the classpath root.
        InputStream resourceInput = getClass().getResourceAsStream(fromPath);
        if (resourceInput == null) {
            throw new FileNotFoundException(fromPath);
        }
        try {
            OutputStream resourceOutput = new FileOutputStream(toFile);
            try {
                byte[] bytes = new byte[1024];
                int numRead = resourceInput.read(bytes);
                while (numRead != -1) {
                    resourceOutput.write(bytes, 0, numRead);
                    numRead = resourceInput.read(bytes);
                }
            } finally {
                resourceOutput.close();
            }
        } finally {
            resourceInput.close();
        }
    }

    /**
     * Start the Tomcat container:
     * - create it
     * - load all engines as defined by the loadEngines method
     * - start the container
     * - add a shutdown hook to end the container gracefully
     */
    private void startContainer() throws IOException, LifecycleException, ServletException {
        container = createContainer();
        container.setCatalinaHome(catalinaHome);

        // Engines are registered before start so the container starts with them.
        loadEngines(container);

        container.start();

        // Stops the container when the JVM exits.
        Runtime.getRuntime().addShutdownHook(new Thread( ) {

            /**
             * Stops the created Tomcat container.
             */
            public void run() {
                stopContainer();
            }
        } );
    }

    /** Loads engines for running facilities into the container. This method should be implemented by subclasses, activating
     *  the engines needed to support the running environment.
     * @param container Preconfigured container into which Tomcat engines should be registered.
     */
    protected abstract void loadEngines(Embedded container) throws IOException, ServletException;

    /** Create a Tomcat container ready for loading engines.
     * @return A new Tomcat container for loading Tomcat engines
     */
    protected Embedded createContainer() {
        return new Embedded();
    }

    /**
     * Block the current Thread indefinitely.
     * Uses the Java's standard way of waiting for object lock.
     */
    private void waitIndefinitely() {
        // The lock is local, so nothing can notify it. Only an interrupt ends the wait.
        Object lock = new Object();
        synchronized (lock) {
            try {
                lock.wait();
            }
            catch (InterruptedException exception) {
                // After an interrupt, start returns normally.
                logger.log(Level.WARNING, getMessage("TomcatServerBase.interrupted"), exception);
            }
        }
    }

    /**
     * Stop the running Tomcat.
     */
    public void stop() {
        stopContainer();
    }

    /**
     * Stops the Tomcat container if one set gracefully.
     */
    private void stopContainer() {
        try {
            // container is null until startContainer runs, so stopping earlier does nothing.
            if (container != null) {
                container.stop();
            }
        }
        catch (LifecycleException exception) {
            logger.log(Level.WARNING, getMessage("TomcatServerBase.cannotStop"), exception);
        }
    }

    /**
     * Start the Tomcat server:
     * - initialize the configuration
     * - start the container
     * - wait indefinitely
     * @throws ServletException In case of an error starting the Tomcat container or its engines.
     */
    public void start() throws ServletException {
        // start returns only after the blocking wait is interrupted.
        try {
            initConfiguration();
            startContainer();
            waitIndefinitely();
        }
        catch (LifecycleException exception) {
            throw new ServletException(getMessage("TomcatServerBase.cannotStart"), exception);
        }
        catch (IOException exception) {
            // IO failures from engine loading are reported with the same message as configuration
            // creation.
            throw new ServletException(getMessage("TomcatServerBase.cannotCreateConfiguration"), exception);
        }
    }
}
