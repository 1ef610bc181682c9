package com.ralvalor.appserver.utils;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * File lookups for class path and plugin folders.
 */
public class FileHelper {

    /**
     * The URLs of the files in dir whose names end with suffix, or null when dir does not exist.
     */
    public static URL[] getURLs(String dir, String suffix) throws MalformedURLException {
        // listFiles also gives null when dir is a plain file or cannot be read.
        File[] files = new File(dir).listFiles();
        if (files == null) {
            return null;
        }
        List<URL> urls = new ArrayList<URL>();
        for (File file : files) {
            // Case-sensitive and not recursive; a folder whose name ends with suffix is included
            // too.
            if (file.getName().endsWith(suffix)) {
                urls.add(file.toURI().toURL());
            }
        }
        // An existing folder with no match gives an empty array, not null.
        return urls.toArray(new URL[0]);
    }

    /**
     * The folder of the jar the class was loaded from, or the classes folder itself.
     */
    public static String getJarDirectory(Class<?> cls) {
        try {
            // The File(URI) constructor decodes escapes such as %20, so paths with spaces resolve.
            File location = new File(cls.getProtectionDomain().getCodeSource().getLocation().toURI());
            return (location.isFile() ? location.getParentFile() : location).getAbsolutePath();
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }
}
