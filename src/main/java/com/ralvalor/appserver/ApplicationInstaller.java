/*
 * Unpacks an application zip into an install directory and builds its server configuration from
 * the extracted descriptors. A first pass over the zip extracts only the two META-INF descriptors.
 * These are loaded through EarBasedServerConfiguration, then pruned so each web module has a
 * context-root and a web-uri and no context-root repeats. A second pass writes every entry to the
 * install directory, except entries whose name matches a kept module's web-uri; those are unzipped
 * again as nested archives into a folder named after that URI. Every target path is checked to
 * stay under its destination folder.
 */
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

class ApplicationInstaller {
    protected static Logger logger = Logger.getLogger("appserver");

    /**
     * Loads the configuration of an app already unpacked into installDir; a descriptor that is
     * absent is passed as null, so EarBasedServerConfiguration takes its V1 path when
     * application.xml is missing.
     */
    static IAppServerConfiguration getInstalledConfiguration(File installDir, File serverConfig, String[] environments) {
        File appxml = new File(installDir, "META-INF/application.xml");
        if (!appxml.exists()) appxml = null;
        File staxappxml = new File(installDir, "META-INF/stax-application.xml");
        if (!staxappxml.exists()) staxappxml = null;
        IAppServerConfiguration appserverConfig = EarBasedServerConfiguration.load(serverConfig, staxappxml, appxml, environments);
        sterilizeAppServerConfiguration(appserverConfig);
        return appserverConfig;
    }

    static IAppServerConfiguration installApplicationZipFile(String zipFilePath, File installDir, File serverConfig, String[] environments) throws IOException {
        ConfigFileZipEntryHandler configFileExtractor = new ConfigFileZipEntryHandler(installDir);
        // First pass writes only the descriptors, so the configuration can be read before the list
        // of web-uris is known.
        unzipFile(zipFilePath, configFileExtractor);
        IAppServerConfiguration appserverConfig = EarBasedServerConfiguration.load(serverConfig, configFileExtractor.smazAppxmlFile, configFileExtractor.appxmlFile, environments);
        // Pruning must run before the map below is built, so archives of discarded modules are
        // extracted as plain files rather than expanded.
        sterilizeAppServerConfiguration(appserverConfig);

        final Map<String, File> warFiles = new HashMap<String, File>();
        for (WebConfig wc : appserverConfig.getAppConfiguration().getWebConfigs()) {
            // Maps each web-uri to its expansion folder; for web-uri "shop.war" the folder is
            // installDir/shop.war. entryFile throws IOException for a web-uri that resolves
            // outside installDir, which aborts the install.
            warFiles.put(wc.getWebUri(), entryFile(installDir, new ZipEntry(wc.getWebUri())));

        }

        // Second pass reads the zip from the start again; the descriptors are written a second
        // time here along with everything else.
        unzipFile(zipFilePath, new ZipEntryHandler() {
            public void unzip(ZipEntry entry, ZipInputStream zis) throws IOException {
                File destFolder = warFiles.get(entry.getName());
                // Directory entries and entries whose name is not a kept web-uri are copied as
                // they are.
                if ( destFolder == null || entry.isDirectory() ) {
                    unzipEntryToFolder(entry, zis, installDir);
                } else {
                    // war files can't be nested!
                    destFolder.mkdirs();
                    // Reads the nested archive straight from the outer stream; close=false leaves
                    // the outer ZipInputStream open so iteration over the outer zip can continue
                    // afterwards.
                    unzipFile(zis, new ZipEntryHandler() {
                        public void unzip(ZipEntry entry, ZipInputStream zis) throws IOException {
                            unzipEntryToFolder(entry, zis, destFolder);
                        }
                    }, false);
                }
            }

        });
        return appserverConfig;
    }


    /**
     * Ensures that the following constraints hold:
     * bad configurations are removed.
     * - every WebConfig has a context-root and web-uri set
     * - no two WebConfigs have the same context-root
     * @param appserverConfig
     */
    private static void sterilizeAppServerConfiguration(IAppServerConfiguration appserverConfig) {
        // Iterates over a copy because invalid entries are removed from the configuration's list
        // inside the loop.
        WebConfig[] configs = appserverConfig.getAppConfiguration().getWebConfigs().toArray(new WebConfig[0]);
        HashMap<String, WebConfig> configTable = new HashMap<String, WebConfig>();
        for ( WebConfig wc : configs ) {
            boolean validConfig = true;
            String contextPath = wc.getContextRoot();
            String webUri = wc.getWebUri();
            if ( contextPath == null ) {
                logger.warning("Web module is missing context-root");
                validConfig = false;
            }
            if ( validConfig && webUri == null ) {
                logger.warning("No web-uri set for web module context-root [" + contextPath + "]");
                validConfig = false;
            }
            // Checked even for configs already marked invalid; a null context-root is never stored
            // in the table, so it never matches here.
            if ( configTable.containsKey(contextPath) ) {
                logger.warning("Duplicate web module context-root detected [" + contextPath + "] web-uri" + webUri + " will not be used");
                validConfig = false;

            }
            if ( validConfig ) {
                // The first config for a context-root wins: with two modules on "/app", the
                // earlier one in list order is kept and the later one is removed.
                configTable.put(contextPath, wc);
            } else {
                appserverConfig.getAppConfiguration().getWebConfigs().remove(wc);
            }
        }
    }

    /**
     * Extracts only the two descriptor entries and records where each was written; a field stays
     * null when the zip lacks that entry, which later steers loading to the V1 path.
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

    /**
     * Called once per entry while the ZipInputStream is positioned at that entry's data.
     */
    interface ZipEntryHandler {
        void unzip(ZipEntry entry, ZipInputStream zis) throws IOException;
    }

    /**
     * Chunk size in bytes for both the copy buffer and the buffered output stream.
     */
    private static int BUFFER = 2048;

    /**
     * Opens the zip by path and closes the file stream in finally, so it is closed even when a
     * handler throws.
     */
    private static void unzipFile(String file, ZipEntryHandler zipHandler) throws IOException {
        InputStream fis = new FileInputStream(file);
        try {
            unzipFile(fis, zipHandler, true);
        } finally {
            fis.close();
        }
    }

    /**
     * Passes entries to the handler in archive order; a handler may ignore an entry's data, since
     * getNextEntry skips any unread bytes. Use close=false for archives nested inside an outer
     * stream.
     */
    private static void unzipFile(InputStream fis, ZipEntryHandler zipHandler, boolean close) throws IOException {

        ZipInputStream zis = new ZipInputStream(new BufferedInputStream(fis));
        ZipEntry entry;

        while ((entry = zis.getNextEntry()) != null) {
            zipHandler.unzip(entry, zis);
        }
        if ( close ) {
            zis.close();
        }
    }

    /**
     * Resolves the target file of a zip entry or web-uri, rejecting entries that would land outside the destination folder.
     */
    private static File entryFile(File destFolder, ZipEntry entry) throws IOException {
        File destFile = new File(destFolder, entry.getName());
        // The appended separator stops a sibling with a shared prefix from passing: with
        // destination /opt/install, "../installX/a" resolves to /opt/installX/a and is rejected.
        // The destination folder itself is also rejected, because its path lacks the trailing
        // separator.
        if (!destFile.getCanonicalPath().startsWith(destFolder.getCanonicalPath() + File.separator)) {
            throw new IOException("Zip entry is outside of the target folder: " + entry.getName());
        }
        return destFile;
    }

    /**
     * Writes the current entry's data to its file under destFolder, creating parent folders, and
     * returns that file; a directory entry only creates the folder.
     */
    private static File unzipEntryToFolder(ZipEntry entry, ZipInputStream zis, File destFolder) throws FileNotFoundException,
            IOException {
        if (entry.isDirectory()) {
            File destFile = entryFile(destFolder, entry);
            destFile.mkdirs();
            return destFile;
        } else {
            int count;
            byte data[] = new byte[BUFFER];
            File destFile = entryFile(destFolder, entry);

            File parentFolder = destFile.getParentFile();
            if (!parentFolder.exists())
                parentFolder.mkdirs();


            FileOutputStream fos = new FileOutputStream(destFile);
            BufferedOutputStream dest = new BufferedOutputStream(fos, BUFFER);

            try {
                // read returns -1 at the end of the current entry, not at the end of the whole
                // archive.
                while ((count = zis.read(data, 0, BUFFER)) != -1) {
                    dest.write(data, 0, count);
                }

                dest.flush();
            } finally {
                // Closing the buffered stream flushes it and also closes fos.
                dest.close();
            }
            return destFile;
        }
    }


  }
