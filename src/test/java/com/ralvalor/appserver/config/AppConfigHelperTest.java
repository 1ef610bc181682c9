/*
 * Checks AppConfigHelper.load, which lays stax-application.xml over a config first filled from
 * application.xml. It shows that an environment block takes effect only when its name is passed,
 * and that a webapp with the same context root updates the existing web config. It also checks
 * that AppServerConfig takes defaults from the bundled /conf/appserver.xml and reads the callback,
 * admin, param and resource entries from a given file.
 */
package com.ralvalor.appserver.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ralvalor.appserver.AppFixture;

import java.io.File;

import org.junit.Test;

public class AppConfigHelperTest {

    /**
     * The base config has appid shop, a prod datasource URL and a /shop webapp with a context
     * param. The dev block changes the appid, gives the same resource name a dev URL and adds a
     * system property to the same context root. The test block changes only the appid.
     */
    private static final String STAX_APP_XML = "<stax-application><appid>shop</appid>"
            + "<resource name='jdbc/db' type='javax.sql.DataSource' auth='Container'><param name='url' value='jdbc:stax://prod'/></resource>"
            + "<webapp context-root='/shop'><context-param name='mode' value='plain'/></webapp>"
            + "<environment name='dev'><appid>shop-dev</appid>"
            + "<resource name='jdbc/db' type='javax.sql.DataSource' auth='Container'><param name='url' value='jdbc:stax://dev'/></resource>"
            + "<webapp context-root='/shop'><system-property name='shop.dir' value='${webapp.dir}'/></webapp></environment>"
            + "<environment name='test'><appid>shop-test</appid></environment></stax-application>";

    @Test
    public void environmentsApplyOnlyWhenNamedAndModulesMergeByContextRoot() throws Exception {
        AppFixture fixture = new AppFixture();
        // One web module and one java module; only the web module is expected to become a
        // WebConfig.
        File appXml = fixture.file("META-INF/application.xml", "<application><module><web><web-uri>shop.war</web-uri>"
                + "<context-root>/shop</context-root></web></module><module><java>lib.jar</java></module></application>");
        File staxXml = fixture.file("META-INF/stax-application.xml", STAX_APP_XML);

        AppConfig plain = new AppConfig();
        new AppConfigParser().loadFromApplicationXml(plain, appXml.getPath());
        // An empty environment list means only the top-level settings of the stax file apply.
        AppConfigHelper.load(plain, staxXml.getPath(), new String[0], new String[0]);
        assertEquals("shop", plain.getApplicationId());
        // Still one web config: the stax /shop webapp is merged into the shop.war module rather
        // than added beside it.
        assertEquals(1, plain.getWebConfigs().size());
        WebConfig web = plain.getWebConfigs().get(0);
        assertEquals("shop.war", web.getWebUri());
        assertEquals("plain", web.getParameters().get(0).getValue());
        // The system property sits only in the dev block, so without "dev" there is none.
        assertEquals(0, web.getSystemProperties().size());
        assertEquals("jdbc:stax://prod", plain.getResources().get(0).getParameter("url").getValue());

        AppConfig dev = new AppConfig();
        new AppConfigParser().loadFromApplicationXml(dev, appXml.getPath());
        AppConfigHelper.load(dev, staxXml.getPath(), new String[] {"dev"}, new String[0]);
        assertEquals("shop-dev", dev.getApplicationId());
        assertEquals(1, dev.getWebConfigs().size());
        assertEquals("shop.dir", dev.getWebConfigs().get(0).getSystemProperties().get(0).getName());
        // One resource, not two: the dev jdbc/db replaces the top-level one of the same name.
        assertEquals(1, dev.getResources().size());
        assertEquals("jdbc:stax://dev", dev.getResources().get(0).getParameter("url").getValue());
    }

    @Test
    public void serverConfigDefaultsAndParams() throws Exception {
        AppServerConfig config = AppServerConfig.load(getClass().getResourceAsStream("/conf/appserver.xml"));
        assertEquals("http", config.getHttpConfig().getProtocol());
        // The bundled defaults set no server callback URL.
        assertNull(config.getServerCallbackUrl());
        AppFixture fixture = new AppFixture();
        config = AppServerConfig.load(new java.io.FileInputStream(fixture.file("server.xml",
                "<appserver><server-callback url='http://cb' auth-token='t'/><admin-engine enabled='true'/>"
                + "<param name='stax.logging.source' value='s'/><resource name='jdbc/x' type='jndi'/></appserver>")));
        assertEquals("t", config.getServerCallbackAuthToken());
        assertEquals(true, config.isAdminEngineEnabled());
        assertEquals("s", config.getServerParams().getParamValue("stax.logging.source", null));
        // A param that is absent gives back the default passed in.
        assertEquals("d", config.getServerParams().getParamValue("other", "d"));
        assertEquals("jdbc/x", config.getResources().get(0).getName());
    }
}
