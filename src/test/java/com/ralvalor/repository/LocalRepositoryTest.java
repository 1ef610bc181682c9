/*
 * Puts a zipped module at repo/acme/util/util-1.0.zip, then checks that getModuleZip unpacks it
 * into repo/acme/util/1.0 and returns that folder. It also checks that asking for a module with no
 * zip throws FileNotFoundException naming org/name-rev, here "acme/gone-2.0".
 */
package com.ralvalor.repository;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ralvalor.appserver.AppFixture;

import java.io.File;
import java.io.FileNotFoundException;

import org.junit.Test;

public class LocalRepositoryTest {

    @Test
    public void unpacksAModuleOnFirstUseAndNamesAMissingOne() throws Exception {
        AppFixture fixture = new AppFixture();
        fixture.file("module/META-INF/stax-module.xml", "<module><classpath>lib/a.jar</classpath></module>");
        File repo = new File(fixture.dir, "repo");
        new File(repo, "acme/util").mkdirs();
        AppFixture.zip(new File(fixture.src, "module"), new File(repo, "acme/util/util-1.0.zip"));

        File moduleDir = new LocalRepository(repo).getModuleZip("acme", "util", "1.0");
        assertTrue(new File(repo, "acme/util/1.0/META-INF/stax-module.xml").isFile());
        assertTrue(moduleDir.equals(new File(repo, "acme/util/1.0")));
        try {
            new LocalRepository(repo).getModuleZip("acme", "gone", "2.0");
            fail();
        } catch (FileNotFoundException e) {
            assertTrue(e.getMessage().contains("acme/gone-2.0"));
        }
    }
}
