/*
 * Builds an embedded Tomcat engine that serves the application's web configs. The constructor runs
 * first: it sets each web config's system properties, puts jars from each WAR's META-INF/lib on
 * the system class loader, and builds one application class loader from the repository modules.
 * createEngine then makes one StandardContext per web config under a localhost host and calls
 * initContainer, which adds the HTTP connector, the request valves, the JNDI resources and an
 * optional realm. The shared clusterSessions flag is set while resources are registered and is
 * read later by each context's start listener and ContextInitHelper, so it must be set before
 * those events fire.
 */
package net.renrivel.appserver.webapp;

import com.cloudbees.appserver.AppServerModule;
import com.ralvalor.appserver.IAppServerConfiguration;
import com.ralvalor.appserver.IEngineFactory;
import com.ralvalor.appserver.config.ContextParamConfig;
import com.ralvalor.appserver.config.DependencyConfig;
import com.ralvalor.appserver.config.HttpConfig;
import com.ralvalor.appserver.config.ModuleConfig;
import com.ralvalor.appserver.config.ModuleParser;
import com.ralvalor.appserver.config.ParamConfig;
import com.ralvalor.appserver.config.RealmConfig;
import com.ralvalor.appserver.config.ResourceConfig;
import com.ralvalor.appserver.config.WebConfig;
import com.ralvalor.appserver.session.StaxSessionStore;
import com.ralvalor.appserver.utils.FileHelper;
import com.ralvalor.repository.LocalRepository;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;

import javax.servlet.ServletException;

import net.renrivel.appserver.admin.StaxApplicationQueryValve;

import org.apache.catalina.ContainerEvent;
import org.apache.catalina.ContainerListener;
import org.apache.catalina.Context;
import org.apache.catalina.Engine;
import org.apache.catalina.Host;
import org.apache.catalina.LifecycleEvent;
import org.apache.catalina.LifecycleListener;
import org.apache.catalina.Loader;
import org.apache.catalina.Realm;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.core.StandardContext;
import org.apache.catalina.deploy.ContextEnvironment;
import org.apache.catalina.deploy.ContextResource;
import org.apache.catalina.deploy.NamingResources;
import org.apache.catalina.loader.WebappLoader;
import org.apache.catalina.session.PersistentManager;
import org.apache.catalina.session.PersistentManagerBase;
import org.apache.catalina.startup.Embedded;
import org.apache.catalina.valves.PersistentValve;
import org.apache.catalina.valves.RemoteIpValve;
import org.apache.tomcat.util.IntrospectionUtils;

public class WebAppEngine implements IEngineFactory{
	protected static Logger logger = Logger.getLogger("WebAppEngine");
	/**
	 * Set to true by initDataSources when a registered DataSource has the session data source
	 * name. There is one flag for the whole engine, read by every context's start listener and
	 * ContextInitHelper, and nothing sets it back to false.
	 */
	protected boolean clusterSessions = false;
	private File baseDir;
	private String configurationDir;
	private int port;
	private IAppServerConfiguration appServerConfig;
	/**
	 * Daemon timer, so it does not keep the JVM alive by itself; it is only handed to
	 * StaxApplicationQueryValve.
	 */
	private Timer timer = new Timer(true);
	/**
	 * Filled by createWebContexts, which returns this same list; initContainer walks it to attach
	 * resources.
	 */
	private ArrayList<Context> contexts = new ArrayList<Context>();
	/**
	 * Parent of every context's WebappLoader; it also loads the realm class and the listener
	 * classes registered by name.
	 */
	private ClassLoader classloader;
	/**
	 * Added to every context's loader after that context's module entries.
	 */
	private String[] classpathEntries;
	private LocalRepository repository;

	/**
	 * Changes JVM-wide state. For each web config, the system properties are set and the
	 * META-INF/lib jars are added to the system class loader. A missing WAR directory makes
	 * getWARDir throw IllegalArgumentException out of the constructor. The application class
	 * loader is built last, with the given loader as its parent.
	 */
	public WebAppEngine(File baseDir, String configurationDir, int port, IAppServerConfiguration appServerConfig, ClassLoader classloader, String[] classpathEntries, String localRepositoryPath) {
		super();
		this.baseDir = baseDir;
		this.configurationDir = configurationDir;
		this.port = port;
		this.appServerConfig = appServerConfig;
		this.classpathEntries = classpathEntries;
		// With no path given, the no-argument LocalRepository is used.
		if(localRepositoryPath != null) {
			this.repository = new LocalRepository(new File(localRepositoryPath));
		} else {
			this.repository = new LocalRepository();
		}
		// Set before the web config properties below, so a web config property with the same name
		// overwrites it.
		System.setProperty("stax.repository", repository.getRepositoryPath());
		for(WebConfig webconfig : appServerConfig.getAppConfiguration().getWebConfigs()) {
			String warDir = getWARDir(webconfig);
			for(ParamConfig sysprop : webconfig.getSystemProperties()) {
				// Every occurrence of ${webapp.dir} is replaced; for example, ${webapp.dir}/conf
				// with WAR dir /srv/app becomes /srv/app/conf.
				String value = sysprop.getValue();
				// The path is quoted, so a '$' or '\' in it is taken literally.
				value = value.replaceAll("\\$\\{webapp.dir\\}", Matcher.quoteReplacement(warDir));
				logger.info("Add system property: " + sysprop.getName() + "=" + value);
				// A later web config overwrites an earlier one that sets the same property name.
				System.setProperty(sysprop.getName() , value);
			}
			try {
				// Only META-INF/lib is scanned here, not WEB-INF/lib. A null result means there is
				// nothing to add.
				URL[] urls = FileHelper.getURLs(warDir + "/META-INF/lib/", ".jar");
				if(urls != null) {
					for(URL url : urls) {
						logger.info("Add system lib jar: " + url);
						addURLtoSystemClassLoader(url);
					}
				}
			} catch (Exception e) {
				// The failure is only printed. An exception stops the remaining jars of this web
				// config but not the later web configs.
				e.printStackTrace();
			}
		}
		this.classloader = createApplicationClassLoader(appServerConfig, repository, classloader);
	}
	
	@Override
	public Engine createEngine(Embedded container) throws Exception {
		String appBase = new File(this.configurationDir, "webapps").getAbsolutePath();
		Host host = container.createHost("localhost", appBase);
		
		List<Context> contexts = createWebContexts(container);
		for(Context context : contexts) {
			host.addChild(context);
		}
		
		Engine engine = container.createEngine();
		engine.setName("localEngine");
		engine.addChild(host);
		engine.setDefaultHost(host.getName());
		
		container.addEngine(engine);
		initContainer(container, engine);
		return engine;
	}
	 
	private void initContainer(Embedded container, Engine engine) throws ServletException {
        // The connector listens on the port given to the constructor.
        Connector httpConnector =createMainHttpConnector(container);
        container.addConnector(httpConnector);
        
      //support load balancer proxy headers
        RemoteIpValve remoteValve = new RemoteIpValve();
        remoteValve.setRemoteIpHeader("X-Forwarded-For");
        remoteValve.setProtocolHeader("X-Forwarded-Proto");
        // Added first, so the valves after it see the client address and scheme taken from the
        // proxy headers instead of the proxy's.
        engine.getPipeline().addValve(remoteValve);
        
        engine.getPipeline().addValve(new RequestSetupValve(appServerConfig));
        // Added only when a callback URL is configured; it gets the port and the shared daemon
        // timer.
        if(appServerConfig.getServerCallbackUrl() != null) {
        	engine.getPipeline().addValve(new StaxApplicationQueryValve(appServerConfig, port, timer));
        }
        if(appServerConfig.isPrivate()) {
        	engine.getPipeline().addValve(new PrivateApplicationValve(appServerConfig));
        }
        // Valves run in the order added, so the monitor comes after setup, query and private
        // checks.
        engine.getPipeline().addValve(new RequestMonitorValve(appServerConfig));

        // Each context gets the same resource list. This is where clusterSessions can become true.
        for(Context context : contexts) {
        	initDataSources(context, appServerConfig.getAppConfiguration().getResources());
        }
        
        // The realm is set on the engine, so it covers every context.
        if(appServerConfig.getAppConfiguration().getRealm() != null) {
        	initAuthenticationRealm(engine, appServerConfig.getAppConfiguration().getRealm());
        }
	}

	/**
	 * The protocol comes from the stax.connector.protocol system property when it is set,
	 * otherwise from the HTTP config. URIEncoding is set to UTF-8 after the parameters are
	 * applied, so a URIEncoding parameter is overwritten.
	 */
	private Connector createMainHttpConnector(Embedded container) {
        HttpConfig httpConfig = appServerConfig.getHttpConfig();
        
        String systemConnectorProtocol = System.getProperty("stax.connector.protocol");
        
        String protocol = httpConfig.getProtocol();
        
        if(systemConnectorProtocol != null) {
        	protocol = systemConnectorProtocol;
        }
        logger.log(Level.INFO, String.format("Initializing http-connector protocol: %s", protocol));
        Connector httpConnector = container.createConnector((InetAddress)null, port, protocol);
        applyParametersToObject(httpConnector, httpConfig.getParameters(), "http-connector");
        httpConnector.setURIEncoding("UTF-8");
        return httpConnector;
	}

	/**
	 * The class name defaults to org.apache.catalina.realm.JDBCRealm when there is no className
	 * parameter. It is loaded through the application class loader, so module jars can supply it.
	 * Any failure only logs a warning and leaves the engine without a realm.
	 */
	private void initAuthenticationRealm(Engine engine, RealmConfig realmConfig) {
		String className = realmConfig.getParameter("className");
		if(className == null){
			className = "org.apache.catalina.realm.JDBCRealm";
		}
		
		try {
			Realm realm  = (Realm)this.classloader.loadClass(className).newInstance();
			applyParametersToObject(realm, realmConfig.getParameters(), "realm");
			engine.setRealm(realm);
		} catch (Exception e) {
			logger.log(Level.WARNING, "failed to initialize realm", e);
		}
	}

	/**
	 * IntrospectionUtils.setProperty matches each name to a setter; for example, a parameter
	 * port=8080 calls setPort with the converted value. Masking tests the lower-cased name, so
	 * 'keystorePass' and 'Passphrase' are both logged as ****.
	 */
	private void applyParametersToObject(Object obj, List<ParamConfig> parameters, String objectName) {
		for(ParamConfig param : parameters) {
	        IntrospectionUtils.setProperty(obj, param.getName(), param.getValue());
	        // Passwords (connectionPassword, keystorePass, ...) stay out of the log.
	        String value = param.getName().toLowerCase().contains("pass") ? "****" : param.getValue();
	        logger.log(Level.INFO, String.format("%s - applied %s=%s", objectName, param.getName(), value));
		}
	}

	/**
	 * Works in three passes. First, each application resource whose name matches a server resource
	 * (ignoring case) has its parameters copied onto that server resource object, which is then
	 * stored in the app configuration. Second, server resources the application does not name are
	 * added. Third, the resource list is registered in the context's naming resources: DataSources
	 * as ContextResource, and jndi types as String environment entries.
	 */
	private void initDataSources(Context context, List<ResourceConfig> resources) {
		//Merge application resource parameters into matching server configuration resources
		Map<String, ResourceConfig> applicationResources = new HashMap<String, ResourceConfig>();
		for(ResourceConfig resourceConfig : resources) {
			// The map lookup below uses the exact name, while getResourceConfig ignores case.
			applicationResources.put(resourceConfig.getName(), resourceConfig);
			ResourceConfig serverResourceConfig = getResourceConfig(resourceConfig.getName(), appServerConfig.getServerResources());
			if(serverResourceConfig != null) {
				// Application values win: they are written over the server resource's parameters
				// in place.
				resourceConfig = mergeResourceConfig(resourceConfig, serverResourceConfig);
				appServerConfig.getAppConfiguration().addOrUpdateResource(resourceConfig);
			}
		}
		
		for(ResourceConfig resourceConfig : appServerConfig.getServerResources()) {
			//Add server resources which are not defined in application resources
			if(applicationResources.get(resourceConfig.getName()) == null) {
				appServerConfig.getAppConfiguration().addOrUpdateResource(resourceConfig);
			}
		}
		
		String sessionDataSource = appServerConfig.getAppConfiguration().getSessionDataSource();
		
		for(ResourceConfig resourceConfig : resources) {
			// A DataSource needs both auth and type set; one without auth matches neither branch
			// and is not registered.
			if(resourceConfig.getAuth() != null && resourceConfig.getType() != null && 
					resourceConfig.getType().equalsIgnoreCase("javax.sql.DataSource")) {
				
				ContextResource resource = new ContextResource();
				String resourceName = resourceConfig.getName();
				resource.setName(resourceName);
				resource.setType(resourceConfig.getType());
				resource.setAuth(resourceConfig.getAuth());
				resource.setScope("Shareable");
				resource.setProperty("reference.name", resourceName);
				// Resource parameters are copied after these two properties, so a parameter named
				// factory or reference.name would replace them.
				resource.setProperty("factory", "com.ralvalor.jdbc.StaxDataSourceFactory");
				
				for(ParamConfig param : resourceConfig.getParameters()) {
					resource.setProperty(param.getName(), param.getValue());
				}
	            context.getNamingResources().addResource(resource);
	            
	            // The names must match exactly, case included.
	            if(sessionDataSource != null && sessionDataSource.equals(resourceName)) {
	            	clusterSessions = true;
	            }
			} else if(resourceConfig.getType() != null && resourceConfig.getType().toLowerCase().startsWith("jndi")) {
				NamingResources namingResources = context.getNamingResources();
				
				// A single value becomes one entry under the resource name. Otherwise each
				// parameter becomes its own entry; for example, name config, the default delim '/'
				// and param url give config/url.
				if(resourceConfig.getValue() != null) {
					ContextEnvironment resource = new ContextEnvironment();
					resource.setName(resourceConfig.getName());
					resource.setType(String.class.getName());
					resource.setValue(resourceConfig.getValue());
					namingResources.addEnvironment(resource);					
				} else {
					String delim = (resourceConfig.getDelim() != null) ? resourceConfig.getDelim() : "/";
					for(ParamConfig param : resourceConfig.getParameters()) {
						ContextEnvironment resource = new ContextEnvironment();
						resource.setName(resourceConfig.getName() + delim + param.getName());
						resource.setType(String.class.getName());
						resource.setValue(param.getValue());						
						namingResources.addEnvironment(resource);
					}
				}
            }
		}
		
		if(sessionDataSource != null && !clusterSessions){
			logger.warning("session datasource [" + sessionDataSource + "]not defined, session clustering is not enabled");
		}
		
	}
	/**
	 * webUri is used as is if it exists relative to the working directory; otherwise it is
	 * resolved against baseDir, and it throws if that does not exist either. Separators become
	 * '/', so C:\apps\w becomes C:/apps/w, which matches the '/'-joined META-INF/lib path and the
	 * ${webapp.dir} values.
	 */
	private String getWARDir(WebConfig webconfig) {
		String warDir = webconfig.getWebUri();
		if(new File(warDir).exists()) {
			warDir = new File(warDir).getAbsolutePath();
		} else {
			File relDir = new File(baseDir, warDir);
			if(!relDir.exists()) {
				throw new IllegalArgumentException("war directory does not exist: " + relDir.getAbsolutePath());
			}
			warDir = relDir.getAbsolutePath();
		}
		warDir = warDir.replace(File.separatorChar, '/');
		return warDir;
	}
	
	/**
	 * Calls the protected URLClassLoader.addURL by reflection, so the jar is visible to everything
	 * loaded through the system class loader. The cast sits outside the try, so a system loader
	 * that is not a URLClassLoader throws ClassCastException directly instead of IOException.
	 */
	private void addURLtoSystemClassLoader(URL u) throws IOException {
        URLClassLoader sysloader = (URLClassLoader)ClassLoader.getSystemClassLoader();
        Class sysclass = URLClassLoader.class;
        Class[] parameters = new Class[]{URL.class};
        try {
            Method method = sysclass.getDeclaredMethod("addURL", parameters);
            method.setAccessible(true);
            method.invoke(sysloader, u);
        } catch (Throwable t) {
            t.printStackTrace();
            throw new IOException("Error, could not add URL to system classloader");
        }
    }	

	/**
	 * Each context's WebappLoader has the application class loader as parent. It gets its web
	 * config's module entries first, then classpathEntries, then JAVA_HOME/lib/tools.jar if
	 * present. A missing module or module file throws RuntimeException and stops engine creation,
	 * whereas createApplicationClassLoader only logs these cases.
	 */
	private List<Context> createWebContexts(Embedded container) {
		for(final WebConfig webconfig : this.appServerConfig.getAppConfiguration().getWebConfigs()) {
			String warDir = getWARDir(webconfig);
			StandardContext context  = (StandardContext)container.createContext(webconfig.getContextRoot(), warDir);
			
			WebappLoader loader = new WebappLoader(this.classloader);
			List<DependencyConfig> dependencies = webconfig.getDependencies();
			for(DependencyConfig dependency : dependencies){
				ModuleConfig module = new ModuleConfig();
				ModuleParser moduleParser = new ModuleParser();

				File moduleDir = null;
				try {
					// Any repository error is rethrown unchecked.
					moduleDir = this.repository.getModuleZip(dependency.getOrg(), dependency.getName(), dependency.getRev());
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
				if(moduleDir != null && moduleDir.exists()){
					// The module's classpath is listed in META-INF/stax-module.xml. Entries use
					// '/' and are turned into platform separators.
					File moduleConfigFile = new File(moduleDir, "META-INF" + File.separator + "stax-module.xml");
					moduleParser.load(module, moduleConfigFile.getAbsolutePath());
					for(String classpathEntry : module.getClasspath()){
						File cpEntry = new File(moduleDir, classpathEntry.replace('/', File.separatorChar));
						if(cpEntry.exists()){
							logger.log(Level.FINE, String.format("adding module classpath resource [%s:%s:%s", dependency.getOrg(), dependency.getName(), classpathEntry));

							try {
								loader.addRepository(cpEntry.toURL().toString());
							} catch (MalformedURLException e) {
								e.printStackTrace();
							}
						} else {
							throw new RuntimeException("Missing required module resource: " + dependency.getOrg() + ":" + dependency.getName() + ":" + classpathEntry);
						}
					}
				} else {
					throw new RuntimeException("Missing required module: " + dependency.getOrg() + "/" + dependency.getName() + "-" +dependency.getRev());
				}
			}
			
			// add embeded dependencies
			logger.log(Level.INFO, String.format("loading app [%s] from %s", webconfig.getContextRoot(), warDir));

			for(String classpathEntry : this.classpathEntries) {
				loader.addRepository(classpathEntry);
			}

			// tools.jar is looked for only under the JAVA_HOME environment variable; if it is
			// absent, a warning is logged and the context is still built.
			String javaHome = System.getenv("JAVA_HOME");
			if(javaHome != null) {
				File toolsJar = new File(javaHome,"lib" + File.separator + "tools.jar");
				if(toolsJar.exists()) {
					try {
						loader.addRepository(toolsJar.toURL().toString());
					} catch (MalformedURLException e) {
						e.printStackTrace();
					}
				} else {
					logger.log(Level.WARNING, "tools.jar is not in the classpath");
				}
			} else {
				logger.log(Level.WARNING, "tools.jar is not in the classpath");
			}
			context.setLoader(loader);
			boolean reloadEnabled = this.appServerConfig.isReloadEnabled();
			logger.log(Level.INFO, "application reloading is " + ((reloadEnabled)? "enabled" : "disabled"));
			context.setReloadable(reloadEnabled);
			// Every context is cross-context and marked distributable.
			context.setCrossContext(true);
			context.setDistributable(true);
			context.addApplicationListener("net.renrivel.appserver.webapp.FirstServletContextListener");
			contexts.add(context);
			
			String logLicense = this.appServerConfig.getServerParams().getParamValue("stax.logging.license", null);
			String logSource = this.appServerConfig.getServerParams().getParamValue("stax.logging.source", null);
			String logBaseUrl = this.appServerConfig.getServerParams().getParamValue("stax.logging.baseUrl", null);
			
			// The logging listener needs both license and source; baseUrl may be null.
			if(logLicense != null && logSource != null) {
				context.addContainerListener(new LoggingContext(logBaseUrl, logLicense, logSource));
			}
			context.addContainerListener(new ContextInitHelper(context, this.appServerConfig, webconfig));
			// Loaded by class name through the application class loader; a failure only logs a
			// warning.
			registerContextListener("com.ralvalor.appserver.jmx.AppManagementContext", context);
			// A final copy lets the anonymous listener below refer to this context.
			final Context targetContext = context;
			context.addLifecycleListener(new LifecycleListener() {
				
				public void lifecycleEvent(LifecycleEvent evt) {
					// Runs at context start, after initContainer has had the chance to set
					// clusterSessions.
					if (evt.getType().equals("start")) {
						if(clusterSessions) {
							logger.info("session clustering enabled using datasource: " + appServerConfig.getAppConfiguration().getSessionDataSource());
							// The -1 values turn off the session limit and idle swapping and
							// backup. Sessions are then written to the store by PersistentValve
							// and on restart, not when they go idle.
							PersistentManagerBase managerBase = new PersistentManager();
							managerBase.setSaveOnRestart(true);
							managerBase.setMaxActiveSessions(-1);
							managerBase.setMinIdleSwap(-1);
							managerBase.setMaxIdleSwap(-1);
							managerBase.setMaxIdleBackup(-1);
							managerBase.setDistributable(true);
							
							
							StaxSessionStore jdbcStore = new StaxSessionStore();
							jdbcStore.setDataSourceName(appServerConfig.getAppConfiguration().getSessionDataSource());
							// Sessions are kept in table stax_sessions; the store's name is set
							// only when an application id exists.
							jdbcStore.setSessionTable("stax_sessions");
							if(appServerConfig.getAppConfiguration().getApplicationId() != null) {
								jdbcStore.setName(appServerConfig.getAppConfiguration().getApplicationId());
							}
							managerBase.setStore(jdbcStore);
							targetContext.setManager(managerBase);
						}
						//Load context-params from the web configuration
						for(ContextParamConfig param : webconfig.getParameters()) {
							if(param.getName() == null) {
								logger.warning("Null context-param name detected");
								continue;
							}
							if(param.getValue() == null) {
								logger.warning("Null context-param value detected and ignored. {param-name: " + param.getName() + "}");
								continue;								
							}
							// Removing first lets the web config value replace a context-param of
							// the same name, for example one from web.xml.
							targetContext.removeParameter(param.getName());
							targetContext.addParameter(param.getName(), param.getValue());
						}
						
						// Plugin jars are read from <this class's jar dir>/plugins/<dir>/, where
						// dir is the path parameter, or the resource name when there is none.
						String baseDir = FileHelper.getJarDirectory(this.getClass());
						for(ResourceConfig resourceConfig : appServerConfig.getAppConfiguration().getResources()) {
							if(resourceConfig.getType() != null && resourceConfig.getType().equalsIgnoreCase("com.cloudbees.appserver.AppServerModule")) {
								ParamConfig paramConfig = resourceConfig.getParameter("module");
								if(paramConfig != null) {
									try {
										ResourceConfig resource = null;
										ParamConfig resourceParam = resourceConfig.getParameter("resource");
										if(resourceParam != null) {
											// The optional resource parameter names another
											// application resource that is passed to init;
											// resource is null if that parameter is absent or
											// nothing matches.
											resource = getResourceConfig(resourceParam.getValue(), appServerConfig.getAppConfiguration().getResources());
										}
										ParamConfig dirParam = resourceConfig.getParameter("path");
									    String dir = resourceConfig.getName();
									    if(dirParam != null) {
									    	dir = dirParam.getValue();
									    }
										// Each module gets its own URLClassLoader, parented to
										// this class's loader, not to the application class
										// loader.
										URLClassLoader cl = new URLClassLoader(FileHelper.getURLs(baseDir + "/plugins/" + dir + "/", ".jar"), this.getClass().getClassLoader());
										AppServerModule appServerModule = (AppServerModule)Class.forName(paramConfig.getValue(), true, cl).newInstance();
										// A false result is just not logged. An exception is
										// logged, and the remaining modules are still tried.
										if(appServerModule.init(resource, targetContext, appServerConfig)) {
											logger.info("Service: " + resourceConfig.getName() + " enabled");
										}
									} catch(Exception e) {
										logger.log(Level.WARNING, "Cannot initialize service: " + resourceConfig.getName(), e);
									}
								}
							}
						}
					}
				}
			});
		}
		return contexts;
	}
	
	/**
	 * Returns the first entry whose name matches ignoring case, or null.
	 */
	private ResourceConfig getResourceConfig(String name, List<ResourceConfig> resources) {
		for(ResourceConfig config : resources) {
			if(config.getName().equalsIgnoreCase(name)) {
				return config;
			}
		}
		return null;
	}

	/**
	 * to is changed in place and returned; a parameter already in to is overwritten by from's
	 * value.
	 */
	private ResourceConfig mergeResourceConfig(ResourceConfig from, ResourceConfig to) {
		for(ParamConfig param : from.getParameters()) {
			to.setParameter(param.getName(), param.getValue());
		}
		return to;		
	}
	/**
	 * A loaded object that is not a ContainerListener is dropped without a log.
	 */
	private void registerContextListener(String className, StandardContext context) {
		try {
			Object listener = this.classloader.loadClass(className).newInstance();
			if(listener instanceof ContainerListener) {
				context.addContainerListener((ContainerListener)listener);
			}
		} catch (Exception e) {
			logger.log(Level.WARNING, "Failed to load context listener: " + className, e);
		}
	}
	
	/**
	 * Collects the classpath files of the server-level dependencies into one URLClassLoader.
	 * Duplicates are dropped, and the first occurrence keeps its place. A missing module directory
	 * is skipped silently, and a missing file or any other failure is only logged, so the
	 * constructor goes on.
	 */
	protected ClassLoader createApplicationClassLoader(IAppServerConfiguration config, LocalRepository repository, ClassLoader parent){
		ArrayList<URL> urls = new ArrayList<URL>();
		// Used as a set to drop duplicate URLs while the list keeps their order.
		HashMap<URL, URL> urlTable = new HashMap<URL, URL>();
		for(DependencyConfig dependency : config.getDependencies()){
			String dependencyId = dependency.getOrg() + "/" + dependency.getName() + "-" + dependency.getRev();
			try {
				ModuleConfig module = new ModuleConfig();
				ModuleParser moduleParser = new ModuleParser();
				File moduleDir = null;
				try {
					moduleDir = repository.getModuleZip(dependency.getOrg(), dependency.getName(), dependency.getRev());
				} catch (Exception e) {
					// This is caught by the outer catch and logged as a failed dependency.
					throw new RuntimeException(e);
				}
				if(moduleDir != null && moduleDir.exists()){
					File moduleConfigFile = new File(moduleDir, "META-INF" + File.separator + "stax-module.xml");
					moduleParser.load(module, moduleConfigFile.getAbsolutePath());
					for(String classpathEntry : module.getClasspath()){
						File cpEntry = new File(moduleDir, classpathEntry.replace('/', File.separatorChar));
						if(cpEntry.exists()){
							logger.log(Level.FINE, String.format("adding module classpath resource [%s:%s:%s", dependency.getOrg(), dependency.getName(), classpathEntry));
							try {
								URL cpEntryURL = cpEntry.toURI().toURL();
								if(!urlTable.containsKey(cpEntryURL)){
									urls.add(cpEntryURL);
									urlTable.put(cpEntryURL, cpEntryURL);
								}
							} catch (MalformedURLException e) {
								e.printStackTrace();
							}
						} else {
							logger.warning("Missing required module resource: " + dependencyId + ":" + classpathEntry);
						}
					}
				}
			} catch (Exception e) {
				logger.warning("Failed to load dependency: " + dependencyId);
			}
		}
		// With no URLs, the loader just delegates to parent.
		return new URLClassLoader(urls.toArray(new URL[]{}), parent);
	}
	
	/**
	 * Attached to one context. It does one-time setup: PersistentValve when session clustering is
	 * on, and the license key when one is configured.
	 */
	class ContextInitHelper implements ContainerListener {
		WebConfig webconfig;
		Context context;
		IAppServerConfiguration config;
		boolean inited = false;
		
		ContextInitHelper(Context context, IAppServerConfiguration config, WebConfig webconfig) {
			this.context = context;
			this.config = config;
			this.webconfig = webconfig;
		}
		public void containerEvent(ContainerEvent evt) {
			// Only the first container event does the setup. clusterSessions is read at that
			// moment, not when the helper is built.
			if(!inited){
				inited = true;
				if(clusterSessions) {
					// PersistentValve loads and saves the session through the manager's store
					// around each request. That needs the PersistentManager set in the context's
					// start listener.
					context.getPipeline().addValve(new PersistentValve());
				}
				if(config.getColdFusionLicense() != null) {
					initCFLicense(this.context.getLoader(), config.getColdFusionLicense());
				}
			}
		}
		
		/**
		 * Runs on its own thread so container events are not blocked. It waits up to 30 seconds,
		 * one second at a time, for the loader's class loader. Then it calls getLicenseService up
		 * to 30 times, one second apart, and sets the key once the service is non-null. The worst
		 * case is about 60 seconds.
		 */
		private void initCFLicense(final Loader loader, final String licenseSN) {
			Thread th = new Thread(new Runnable() {
				
				@Override
				public void run() {
					Object licenseService = null;
					try {
						for(int i = 0; i < 30; i++) {
							if(loader.getClassLoader() != null) {
								Class cls = loader.getClassLoader().loadClass("coldfusion.server.ServiceFactory");
								Method m = cls.getMethod("getLicenseService");
								for(int j = 0; j < 30 && licenseService == null; j++) {
									licenseService = m.invoke(null);
									if(licenseService != null) {
										Method setter = licenseService.getClass().getMethod("setLicenseKey", String.class);
										setter.invoke(licenseService, licenseSN);
									}
									logger.log(Level.FINE, "waiting for CF License Service to start...");
									Thread.sleep(1000);
								}
								if(licenseService == null) {
									logger.log(Level.WARNING, "Coldfusion license was not set [reason: license service not available]");
								} 
								// Returns after the first pass that finds a class loader, whether
								// or not the key was set.
								return;
							}
							Thread.sleep(1000);
						}
						// Reached only if all 30 checks found no class loader.
						logger.log(Level.WARNING, "application classloader never became available");
					} catch (ClassNotFoundException e) {
						// ColdFusion classes are not available to the application
					} catch (Exception e) {
						logger.log(Level.WARNING, "error initializing CF license");
						e.printStackTrace();
					}
				}
			});
			th.start();
		}
	}
}
