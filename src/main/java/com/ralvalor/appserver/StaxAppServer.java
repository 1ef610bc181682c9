package com.ralvalor.appserver;

import com.ralvalor.repository.LocalRepository;

import java.io.File;

import org.apache.commons.cli.ParseException;

/**
 * StaxAppServer extends {@link TomcatServerBase} using the Tomcat application server in order to run a Stax-based application.
 * The Stax application is configured through a XML document loaded with {@link AppConfigParser}.
 */
public class StaxAppServer extends StaxAppServerBase {
    // =========================================================== Constructor

    /**
     * Construct a new Stax-based application in Tomcat server.
     * @param basePath Base path to the file system containing the web application artifacts (files).
     * @param workingDir Path to the working directory for the application.
     * @param classloader The parent class loader for the application.
     * @param classpath The unpacked classpath for the application.
     * @param serverXml The server configuration file.
     * @param port The port to run the server on.
     * @param staxAppXml The Stax application configuration file.
     * @param appXML J2EE deployment descriptor
     * @param environments defines this runtime environment
     */
    public StaxAppServer( String basePath, String workingDir, ClassLoader classloader, String[] classpath, File serverXml, int port, File staxAppXml, File appXML, String[] environments, String localRepositoryPath ) {
        // The configuration is loaded as an argument, so it exists before the superclass
        // constructor runs.
        super( basePath, workingDir, classloader, classpath, port, EarBasedServerConfiguration.load(serverXml, staxAppXml, appXML, environments), localRepositoryPath );
    }

    public StaxAppServer( String basePath, String workingDir, ClassLoader classloader, String[] classpath, int port, IAppServerConfiguration appServerConfig, String localRepositoryPath ) {
        super( basePath, workingDir, classloader, classpath, port, appServerConfig, localRepositoryPath );
    }

    // ================================================== main method

    public static void main( String[] args ) {
        // Declared outside the try so the parse handler can print help once parsing has produced a
        // CLI.
        SnazAppServerCLI cli = null;
        try {
            cli = SnazAppServerCLI.parse(args);
            // Missing options are raised as ParseException so they share the help output and exit
            // code -1.
            if ( cli.getMissingOptions().length > 0 ) {
                throw new ParseException("Missing required options: " + cli.formatMissingOptions(", "));
            }
            File serverConfig = cli.getServerConfigFile();
            IAppServerConfiguration appserverConfig = null;
            String[] environments = cli.getEnvironment();
            
            // Install and work directories are fixed subfolders of the base directory.
            File installDir = new File(cli.getBaseDir(), "install");
            File workDir = new File(cli.getBaseDir(), "work");

            String zipFilePath = cli.getInstallZipFile();
            // Install mode extracts the zip and fetches dependencies, then returns without
            // starting a server. Run mode needs an earlier install.
            if ( zipFilePath != null ) {
                //install the app from the zip file at this path
                File zipFile = new File(zipFilePath);
                if ( ! zipFile.exists() ) {
                    System.err.println("file does not exist: " + zipFilePath );
                    // Exit code -3 covers both a missing zip and a missing install directory.
                    System.exit(-3);
                } else {
                    appserverConfig = ApplicationInstaller.installApplicationZipFile( zipFilePath, installDir, serverConfig, environments );
                    LocalRepository repository = cli.getRepositoryPath() != null ?
                                                     new LocalRepository(new File(cli.getRepositoryPath())) :
                                                     new LocalRepository();
                    fetchModules(appserverConfig, repository);
                }

            } else {
                if ( ! installDir.exists() ) {
                    System.err.println("application is not installed in working dir, use the -install flag");
                    System.exit(-3);
                }

                appserverConfig = ApplicationInstaller.getInstalledConfiguration( installDir, serverConfig, environments );
                if ( cli.getFetchModulesOnly() ) {
                    fetchModules(appserverConfig, cli.getRepositoryPath() != null ?
                                                      new LocalRepository(new File(cli.getRepositoryPath())) :
                                                      new LocalRepository());
                    return;
                }
                // The work directory becomes Tomcat's home and the classpath is empty. The
                // repository path may be null.
                final StaxAppServer server = new StaxAppServer( installDir.getAbsolutePath(), workDir.getAbsolutePath(), StaxAppServer.class.getClassLoader(), new String[0], cli.getPort(), appserverConfig, cli.getRepositoryPath() );
                Runtime.getRuntime().addShutdownHook(new Thread() {
                    public void run() {
                        server.stop();
                    }
                });

                // Blocks until the server's wait is interrupted.
                server.start();
            }
        }
        catch (ParseException e) {
            System.err.println(e.getMessage());
            if ( cli != null ) cli.printHelp();
            System.exit(-1);
        }
        catch (Throwable th) {
            System.err.println("Server startup failed");
            th.printStackTrace();
            System.exit(-2);
        }
    }

}
