/*
 * Sets up an embedded Tomcat server for the application from its configuration. The constructor
 * stores the configuration in a static field and overrides the JDBC driver's callback base URL
 * when one is configured. It then builds an ordered list of engine factories: an optional admin
 * engine, followed by the web app engine. loadEngines, called by the base class during startup,
 * asks each factory in that order to create its engine. The static fetchModules helpers download
 * every dependency declared by the app and by each of its web modules into a local repository.
 */
package com.ralvalor.appserver;

import com.ralvalor.appserver.config.DependencyConfig;
import com.ralvalor.appserver.config.WebConfig;
import com.ralvalor.repository.LocalRepository;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.ObjectName;
import javax.servlet.ServletException;

import net.renrivel.appserver.admin.AdminEngine;
import net.renrivel.appserver.webapp.WebAppEngine;

import org.apache.catalina.startup.Embedded;

/**
 * StaxAppServerBase extends {@link TomcatServerBase} using the Tomcat application server in order to run a Stax-based application.
 * The Stax application is configured through a XML document loaded with {@link AppConfigParser}.
 */
public abstract class StaxAppServerBase extends TomcatServerBase {
    
    // Fields

    protected static IAppServerConfiguration appServerConfig;

    /**
     * Fixed at construction; its order is the order in which engines are created.
     */
    private IEngineFactory[] engineFactories;

    protected static Logger logger = Logger.getLogger("StaxAppServer");



    static {
        // Loading the class runs its static initializer once per JVM; a missing class is printed
        // and ignored.
        try {
            Class.forName("com.ralvalor.jdbc.Driver");
        }
        catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        // Sets the JVM-wide default time zone to GMT, which affects all code in the process.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT"));
    }


    public StaxAppServerBase( String basePath, String workingDir, ClassLoader classloader, String[] classpath, int port, IAppServerConfiguration config, String localRepositoryPath ) {

        // Static, so getConfiguration returns the configuration of the most recently constructed
        // server to every caller.
        appServerConfig = config;
        File baseDir = new File( basePath );

        // if you specify a callback base url in the server config,
        // it trumps what is in the system class.
        if ( appServerConfig.getDriverCallbackBaseUrl() != null ) {
            // Writes a static field of the driver class, so the change applies across the JVM; the
            // field is left untouched when no URL is configured.
            com.ralvalor.jdbc.Driver.getDatabaseConnectInfoBaseURL = appServerConfig.getDriverCallbackBaseUrl();
        }

        List<IEngineFactory> engineList = new ArrayList<IEngineFactory>();
        
        if ( appServerConfig.isAdminEngineEnabled() ) {
            // The admin engine gets port + 1000 and the app port: with port 8080 it receives 9080
            // and 8080.
            AdminEngine adminEngineFactory = new AdminEngine(config, port + 1000, port);
            engineList.add(adminEngineFactory);
        }

        WebAppEngine webappEngineFactory = new WebAppEngine(baseDir, catalinaHome, port, config, classloader, classpath, localRepositoryPath);
        engineList.add(webappEngineFactory);
        
        engineFactories = engineList.toArray(new IEngineFactory[0]);

        // Uses workingDir as Tomcat's home directory.
        init( workingDir );

    }

    private void registerMBean(ClassLoader classloader, String className, String objectName) {
        try {
            Class<?> mbeanClass = classloader.loadClass( className );
            Object mbean = mbeanClass.newInstance();
            ManagementFactory.getPlatformMBeanServer().registerMBean(mbean, new ObjectName(objectName));
            logger.info("Loaded mbean: " + objectName);
        } catch ( Exception e ) {
            logger.log(Level.WARNING, "Failed to load mbean: " + objectName, e);
        }
    }

    // ================================================ Public Methods

    public static IAppServerConfiguration getConfiguration() {
        // Null until a server has been constructed.
        return appServerConfig;
    }


    /**
     * Creates all configured engines in the given container.
     * @param container
     * @throws java.io.IOException
     */
    protected void loadEngines(Embedded container) throws IOException, ServletException {

        // Engines are created in list order. IOException and ServletException pass through
        // unchanged, and any other exception is wrapped in a ServletException to fit the declared
        // throws clause.
        try {
            for( IEngineFactory engineFactory : engineFactories ) {
                engineFactory.createEngine(container);
            }
        }
        catch ( IOException e ) {
            throw e;
        }
        catch ( ServletException e ) {
            throw e;
        }
        catch ( Exception e ) {
            throw new ServletException(e);
        }
    }

    /**
     * Fetches app-level dependencies first, then each web module's dependencies in list order.
     */
    protected static void fetchModules(IAppServerConfiguration appServerConfig, LocalRepository repository) {
        fetchModules(repository, appServerConfig.getDependencies());
        for (WebConfig webconfig : appServerConfig.getAppConfiguration().getWebConfigs()) {
            List<DependencyConfig> dependencies = webconfig.getDependencies();
            fetchModules(repository, dependencies);
        }
    }

    /**
     * Stops at the first failed download and rethrows it unchecked, so later dependencies are not
     * fetched.
     */
    private static void fetchModules(LocalRepository repository, List<DependencyConfig> dependencies) {
        for (DependencyConfig dependency : dependencies) {
            try {
                repository.getModuleZip(dependency.getOrg(), dependency.getName(), dependency.getRev());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * The no-arg constructor leaves engineFactories null and never calls init.
     */
    public StaxAppServerBase() {
    }

}
