package com.ralvalor.appserver;

import com.ralvalor.appserver.config.WebConfig;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * This class encapsulates the functions of installing an application for
 * use.<br/><br/>
 * An application can be installed by extracting a stax-bundle.zip to
 * a folder.  This install folder will contain all the contents of the
 * bundle.
 *
 */
class ApplicationInstaller {

    protected static Logger logger = Logger.getLogger("appserver");

    /**
     * This method parses a stax-bundle.zip file and extracts the contents
     * of the bundle into a new directory.  This directory will contain
     * all the contents of the bundle.
     *
     * @param zipFilePath path to the stax-bundle zip file
     * @param installDir  an empty directory in which the zip file will be
     *                    installed
     * @param serverConfig server configuration file (can be null)
     * @param environments array containing a list of environments to use
     *
     * @return a server configuration for the new application
     * @throws IOException if file io fails
     */
    static IAppServerConfiguration installApplicationZipFile(String zipFilePath, File installDir, File serverConfig, String[] environments)  throws IOException {

        // rather than installing to minimize the risk of partially
        // installing a bad stax zip file we iterate the zip file twice
        // the first time we extract the the 2 key deployment descriptors
        // the application.xml and stax-application.xml so we can create
        // an application configuration
        // then we can compare our list of web modules against the
        // discovered config and make sure they match.  This allows us
        // to avoid installing a bad stax zip file
        // the second time we extract the entire zip file to disk

        ConfigFileZipEntryHandler configFileExtractor = new ConfigFileZipEntryHandler(installDir);
        unzipFile(zipFilePath, configFileExtractor);
        IAppServerConfiguration appserverConfig;
        appserverConfig = EarBasedServerConfiguration.load(serverConfig, configFileExtractor.smazAppxmlFile, configFileExtractor.appxmlFile, environments);
        sterilizeAppServerConfiguration(appserverConfig);
        final Map<String, File> warFiles = new HashMap<String, File>();
        for (WebConfig wc : appserverConfig.getAppConfiguration().getWebConfigs()) {
            warFiles.put(wc.getWebUri(), new File(installDir, wc.getWebUri()));
        }

        // now do the actual unzip installing the application
        unzipFile(zipFilePath, new ZipEntryHandler() {

            public void unzip(ZipEntry entry, ZipInputStream zis) throws IOException {

                File destFolder = warFiles.get(entry.getName());
                if (destFolder == null || entry.isDirectory()) {
                    // extract the file unchanged
                    unzipEntryToFolder(entry, zis, installDir);
                } else {
                    // we need to extract this file to a special location becuase it is a webmodule
                    // so the data in this entry is actually a war file so we need to unzip
                    // the zipinputstream as we are currently handling the war file as a
                    // zip file for the next level of extraction
                    File dest = warFiles.get(entry.getName());
                    if (dest != null) {
                        dest.mkdirs();
                        unzipFile(zis, new ZipEntryHandler() {

                            public void unzip(ZipEntry entry, ZipInputStream zis) throws IOException {
                                unzipEntryToFolder(entry, zis, dest);
                            }
                        }, false);
                    }
                }
            }
        });
        return appserverConfig;
    }

    private static void sterilizeAppServerConfiguration(IAppServerConfiguration appserverConfig) {

        WebConfig[] configs = appserverConfig.getAppConfiguration().getWebConfigs().toArray(new WebConfig[0]);

        HashMap<String, WebConfig> configTable = new HashMap<String, WebConfig>();

        for (WebConfig wc : configs) {

            boolean validConfig = true;

            String contextPath = wc.getContextRoot();
            String webUri = wc.getWebUri();

            if (contextPath == null) {
                logger.warning("Web module is missing context-root");
                validConfig = false;

            }
            if (validConfig && webUri == null) {
                logger.warning("No web-uri set for web module context-root [" + contextPath + "]");
                validConfig = false;
            }

            if (configTable.containsKey(contextPath)) {
                logger.warning("Duplicate web module context-root detected [" + contextPath + "] web-uri" + webUri + " will not be used");
                validConfig = false;
            }

            if (validConfig) {
                configTable.put(contextPath, wc);
            } else {
                appserverConfig.getAppConfiguration().getWebConfigs().remove(wc);
            }
        }
    }

    /**
     * This object is responsible for extracting the
     * stax-application.xml and application.xml from a
     * stax zip application bundle file and writing those files
     * to disk.
     */
    static class ConfigFileZipEntryHandler implements ZipEntryHandler {

        public File appxmlFile;
        public File smazAppxmlFile;
        private File destFolder;

        ConfigFileZipEntryHandler(File destFolder) {

            this.destFolder = destFolder;
        }

        public void unzip(ZipEntry entry, ZipInputStream zis) throws IOException {

            if (entry.getName().equals("META-INF/application.xml")) {
                appxmlFile = unzipEntryToFolder(entry, zis, destFolder);
            } else if (entry.getName().equals("META-INF/stax-application.xml")) {
                smazAppxmlFile = unzipEntryToFolder(entry, zis, destFolder);
            }
        }
    }

    interface ZipEntryHandler {

        void unzip(ZipEntry entry, ZipInputStream zis) throws IOException;
    }
    private static int BUFFER = 2048;

    private static void unzipFile(String file, ZipEntryHandler zipHandler) throws IOException {

        InputStream fis = new FileInputStream(file);
        try {
            unzipFile(fis, zipHandler, true);
        } finally {
            fis.close();
        }
    }

    private static void unzipFile(InputStream fis, ZipEntryHandler zipHandler, boolean close) throws IOException {

        ZipInputStream zis = new ZipInputStream(new BufferedInputStream(fis));
        ZipEntry entry;

        while ((entry = zis.getNextEntry()) != null) {
            zipHandler.unzip(entry, zis);
        }
        if (close) {
            zis.close();
        }
    }

    private static File unzipEntryToFolder(ZipEntry entry, ZipInputStream zis, File destFolder) throws FileNotFoundException, IOException {

        if (entry.isDirectory()) {
            File destFile = resolveEntryFile(destFolder, entry.getName());
            destFile.mkdirs();
            return destFile;
        } else {
            // this entry is a file so we copy it to the destination


            int count;
            byte[] data = new byte[BUFFER];
            File destFile = resolveEntryFile(destFolder, entry.getName());
            // verify the folder exists for this entry.  Zip files may not
            // preserve directory entries
            File parentFolder = destFile.getParentFile();
            if (!parentFolder.exists()) {
                parentFolder.mkdirs();
            }
            FileOutputStream fos = new FileOutputStream(destFile);
            BufferedOutputStream dest = new BufferedOutputStream(fos, BUFFER);
            while ((count = zis.read(data, 0, BUFFER)) != -1) {
                dest.write(data, 0, count);
            }
            dest.flush();
            dest.close();
            return destFile;
        }
    }

    private static File resolveEntryFile(File destFolder, String entryName) throws IOException {

        File destFile = new File(destFolder, entryName);
        String basePath = destFolder.getCanonicalPath();
        String targetPath = destFile.getCanonicalPath();
        String basePrefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        if (!targetPath.equals(basePath) && !targetPath.startsWith(basePrefix)) {
            throw new IOException("zip entry is outside of the target folder: " + entryName);
        }
        return destFile;
    }

    static IAppServerConfiguration getInstalledConfiguration(File installDir, File serverConfig, String[] environments) {

        File appxml = new File(installDir, "META-INF/application.xml");
        if (!appxml.exists()) {
            appxml = null;
        }
        File staxappxml = new File(installDir, "META-INF/stax-application.xml");
        if (!staxappxml.exists()) {
            staxappxml = null;
        }

        IAppServerConfiguration appserverConfig;

        appserverConfig = EarBasedServerConfiguration.load(serverConfig, staxappxml, appxml, environments);
        return appserverConfig;
    }
}
