package com.ralvalor.appserver;

import com.ralvalor.repository.LocalRepository;

import java.io.File;
import java.io.IOException;

import javax.servlet.ServletException;

import org.apache.commons.cli.ParseException;

/**
 * This class is responsible for running the app server.
 *
 */
public class SnazAppServer extends StaxAppServerBase {

    /**
     * This constructor loads the server configuration from the given
     * deployment descriptors and starts up the appserver with it.
     *
     * @param baseDir
     * @param workingDir
     * @param classloader
     * @param classpath
     * @param serverXml
     * @param port
     * @param staxAppXml
     * @param appXML
     * @param environments
     * @param localRepositoryPath
     */
    public SnazAppServer(String baseDir, String workingDir, ClassLoader classloader, String[] classpath, File serverXml, int port, File staxAppXml, File appXML, String[] environments, String localRepositoryPath) {

        this(baseDir, workingDir, classloader, classpath, port, EarBasedServerConfiguration.load(serverXml, staxAppXml, appXML, environments), localRepositoryPath);
    }

    public SnazAppServer(String baseDir, String workingDir, ClassLoader classloader, String[] classpath, int port, IAppServerConfiguration config, String localRepositoryPath) {

        super(baseDir, workingDir, classloader, classpath, port, config, localRepositoryPath);
    }

    /**
     * This method is used to start the appserver from the command line.
     * @param args
     */
    public static void main(String[] args) {

        SnazAppServerCLI cli = null;
        try {

            cli = SnazAppServerCLI.parse(args);
            if (cli.getMissingOptions().length > 0) {
                throw new ParseException("Missing required options: " + cli.formatMissingOptions(", "));
            }
            File serverConfig = cli.getServerConfigFile();
            LocalRepository repository;
            IAppServerConfiguration appserverConfig = null;
            String[] environments = cli.getEnvironment();
            File installDir = new File(cli.getBaseDir(), "install");
            File workDir = new File(cli.getBaseDir(), "work");
            String zipFilePath = cli.getInstallZipFile();

            if (zipFilePath != null) {
                // verify the zip file exists
                File zipFile = new File(zipFilePath);
                if (!zipFile.exists()) {
                    System.err.println("file does not exist: " + zipFilePath);
                    System.exit(-3);
                } else {

                    appserverConfig = ApplicationInstaller.installApplicationZipFile(zipFilePath, installDir, serverConfig, environments);

                    // Set the path used to store the repository.  User can set the path or use the default path
                    repository = (cli.getRepositoryPath() != null)
                            ? new LocalRepository(new File(cli.getRepositoryPath()))
                            : new LocalRepository();
                    fetchModules(appserverConfig, repository);
                }
            } else {
                // verify we have an installed stax zip application
                if (!installDir.exists()) {
                    System.err.println("application is not installed in working dir, use the -install flag");
                    System.exit(-3);
                }

                appserverConfig = ApplicationInstaller.getInstalledConfiguration(installDir, serverConfig, environments);
                if (cli.getFetchModulesOnly()) {
                    repository = (cli.getRepositoryPath() != null)
                            ? new LocalRepository(new File(cli.getRepositoryPath()))
                            : new LocalRepository();
                    fetchModules(appserverConfig, repository);
                    return;
                }
                final SnazAppServer server = new SnazAppServer(
                        installDir.getAbsolutePath(),
                        workDir.getAbsolutePath(),
                        SnazAppServer.class.getClassLoader(),
                        new String[0],
                        cli.getPort(),
                        appserverConfig,
                        cli.getRepositoryPath());

                Runtime.getRuntime().addShutdownHook(new Thread() {

                    @Override
                    public void run() {
                        server.stop();
                    }
                });
                server.start();
            }
        } catch (ParseException ex) {
            System.err.println(ex.getMessage());
            if (cli != null) {
                cli.printHelp();
            }
            System.exit(-1);
        } catch (ServletException ex) {
            System.err.println("Server aborted");
            ex.printStackTrace();
            System.exit(-2);
        } catch (IOException ex) {
            System.err.println("Server aborted");
            ex.printStackTrace();
            System.exit(-3);
        }
    }
}
