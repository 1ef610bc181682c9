package net.renrivel.appserver.admin;

import com.ralvalor.appserver.IAppServerConfiguration;
import com.ralvalor.appserver.IEngineFactory;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.util.Timer;

import net.renrivel.appserver.admin.jmx.JMXValve;

import org.apache.catalina.Engine;
import org.apache.catalina.Host;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.startup.Embedded;

/**
 * Creates the admin engine: its own engine, host and connector on the admin port, answering JMX
 * requests and the /_stax queries about the main port.
 */
public class AdminEngine implements IEngineFactory {
	private IAppServerConfiguration config;
	private int adminPort;
	private int serverPort;
	/**
	 * A daemon timer, so the timer passed to the stats query never keeps the JVM running.
	 */
	private Timer timer = new Timer(true);

	public AdminEngine(IAppServerConfiguration config, int adminPort, int serverPort) {
		this.config = config;
		this.adminPort = adminPort;
		this.serverPort = serverPort;
	}

	@Override
	public Engine createEngine(Embedded container) throws Exception {
		// Created before Tomcat registers anything, so Tomcat's beans join the JVM's in the
		// platform server and both are reachable over JMX.
		ManagementFactory.getPlatformMBeanServer();

		// Requests reach the engine valves only when a context is mapped, so the host gets an
		// empty ROOT context.
		File appBase = new File(container.getCatalinaHome(), "admin");
		File rootDir = new File(appBase, "ROOT");
		rootDir.mkdirs();

		// Its name "localhost" also becomes the engine's default host below, so requests for any
		// host name land here.
		Host host = container.createHost("localhost", appBase.getAbsolutePath());
		host.addChild(container.createContext("", rootDir.getAbsolutePath()));

		Engine engine = container.createEngine();
		engine.setName("adminEngine");
		engine.addChild(host);
		engine.setDefaultHost(host.getName());

		// The JMX valve comes first: the query valve answers every other /_stax path itself.
		engine.getPipeline().addValve(new JMXValve(config.getServerCallbackAuthToken()));
		engine.getPipeline().addValve(new StaxApplicationQueryValve(config, serverPort, timer));

		// A connector serves the engine added last, so the engine is added first.
		container.addEngine(engine);
		// A null address leaves the connector listening on every local address.
		Connector connector = container.createConnector((InetAddress) null, adminPort, "http");
		container.addConnector(connector);
		return engine;
	}
}
