/*
 * Checks the installer with zips built by the test. Web modules that lack a uri or a context root,
 * or repeat an earlier root, must be left out of the configuration, and entries or web-uris that
 * resolve outside the install folder must make installation fail without writing outside.
 */
package com.ralvalor.appserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

public class ApplicationInstallerTest {

    @Test
    public void dropsWebModulesWithoutRootOrUriOrWithADuplicateRoot() throws Exception {
        AppFixture fixture = new AppFixture();
        // Four modules: a is complete, b has no context root, c has no web-uri, and d repeats a's
        // root, so only a may remain.
        fixture.file("META-INF/application.xml", "<application>"
                + "<module><web><web-uri>a.war</web-uri><context-root>/a</context-root></web></module>"
                + "<module><web><web-uri>b.war</web-uri></web></module>"
                + "<module><web><context-root>/c</context-root></web></module>"
                + "<module><web><web-uri>d.war</web-uri><context-root>/a</context-root></web></module></application>");
        fixture.file("war/index.html", "a");
        // The same war is zipped twice; a.war is unpacked into a folder, while d.war, whose module
        // was dropped, stays a plain file.
        AppFixture.zip(new File(fixture.src, "war"), new File(fixture.src, "a.war"));
        AppFixture.zip(new File(fixture.src, "war"), new File(fixture.src, "d.war"));

        IAppServerConfiguration config = fixture.install(null);
        assertEquals(1, config.getAppConfiguration().getWebConfigs().size());
        assertEquals("/a", config.getAppConfiguration().getWebConfigs().get(0).getContextRoot());
        assertTrue(new File(fixture.dir, "install/a.war/index.html").isFile());
        assertTrue(new File(fixture.dir, "install/d.war").isFile());

        // Reading the configuration back from the install folder gives the same single module, so
        // the dropped modules stay dropped after installation.
        config = ApplicationInstaller.getInstalledConfiguration(new File(fixture.dir, "install"), null, new String[0]);
        assertEquals(1, config.getAppConfiguration().getWebConfigs().size());
        assertEquals("/a", config.getAppConfiguration().getWebConfigs().get(0).getContextRoot());
    }

    @Test
    public void refusesEntriesOutsideTheInstallFolder() throws Exception {
        AppFixture fixture = new AppFixture();
        File zip = new File(fixture.dir, "evil.zip");
        ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zip));
        // This entry would land in fixture.dir, the install folder's parent, where assertRefused
        // checks that nothing appears.
        zos.putNextEntry(new ZipEntry("../evil.txt"));
        zos.write('x');
        zos.close();
        assertRefused(fixture, zip, "evil.txt");

        // a web-uri leading out of the install folder, with an entry of that name
        zos = new ZipOutputStream(new FileOutputStream(zip));
        zos.putNextEntry(new ZipEntry("META-INF/application.xml"));
        zos.write("<application><module><web><web-uri>../out.war</web-uri><context-root>/out</context-root></web></module></application>".getBytes());
        // The entry matches the web-uri, so the uri check is reached with a file that exists in
        // the zip.
        zos.putNextEntry(new ZipEntry("../out.war"));
        zos.write('x');
        zos.close();
        assertRefused(fixture, zip, "out.war");
    }

    /**
     * fail() throws an AssertionError rather than an IOException, so an install that succeeds is
     * not swallowed by the catch.
     */
    private static void assertRefused(AppFixture fixture, File zip, String outside) throws Exception {
        try {
            ApplicationInstaller.installApplicationZipFile(zip.getPath(), new File(fixture.dir, "install"), null, new String[0]);
            fail();
        } catch (IOException e) {
            assertTrue(e.getMessage().contains("outside"));
        }
        assertFalse(new File(fixture.dir, outside).exists());
    }
}
