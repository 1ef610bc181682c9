package com.ralvalor.repository;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * A folder of modules laid out as org/name/name-rev.zip. A module is unpacked on first use into
 * org/name/rev/.
 */
public class LocalRepository {
    private File repositoryDir;

    public LocalRepository() {
        this(new File(System.getProperty("user.home"), ".stax" + File.separator + "repository"));
    }

    public LocalRepository(File repositoryDir) {
        this.repositoryDir = repositoryDir;
    }

    public String getRepositoryPath() {
        return repositoryDir.getAbsolutePath();
    }

    /**
     * Returns the module's unpacked folder. A module whose zip is not in the repository is a
     * FileNotFoundException naming it.
     */
    public File getModuleZip(String org, String name, String rev) throws IOException {
        File nameDir = new File(new File(repositoryDir, org), name);
        File moduleDir = new File(nameDir, rev);
        // An existing folder counts as unpacked, and its contents are not checked.
        if (moduleDir.exists()) {
            return moduleDir;
        }
        // For example, org "acme", name "web", rev "1.2" reads acme/web/web-1.2.zip and unpacks it
        // to acme/web/1.2.
        File zipFile = new File(nameDir, name + "-" + rev + ".zip");
        if (!zipFile.exists()) {
            throw new FileNotFoundException("Missing module " + org + "/" + name + "-" + rev + ": " + zipFile.getAbsolutePath());
        }
        // Unpacked beside the final folder and renamed, so a failed unpack is not taken as done.
        File tempDir = new File(nameDir, rev + ".tmp");
        InputStream input = new FileInputStream(zipFile);
        try {
            ZipInputStream zis = new ZipInputStream(input);
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                // Entry names are used as given, relative to the temporary folder.
                File destFile = new File(tempDir, entry.getName());
                if (entry.isDirectory()) {
                    destFile.mkdirs();
                } else {
                    destFile.getParentFile().mkdirs();
                    // Files.copy without options fails when the file already exists, for example
                    // one left in tempDir by an earlier failed unpack.
                    Files.copy(zis, destFile.toPath());
                }
            }
        } finally {
            // Closing the file stream ends the zip read as well. zis is not closed separately.
            input.close();
        }
        // Ensures the folder exists even for a zip with no entries, so the rename below has a
        // source.
        tempDir.mkdirs();
        // Fails when moduleDir already exists, for example one unpacked by another caller
        // meanwhile.
        if (!tempDir.renameTo(moduleDir)) {
            throw new IOException("cannot unpack module into " + moduleDir.getAbsolutePath());
        }
        return moduleDir;
    }
}
