package com.ralvalor.appserver;

import com.ralvalor.appserver.config.ContextParamConfig;
import com.ralvalor.appserver.config.DependencyConfig;
import com.ralvalor.appserver.config.ModuleConfig;
import com.ralvalor.appserver.config.ModuleParser;
import com.ralvalor.appserver.config.ParamConfig;
import com.ralvalor.appserver.config.RealmConfig;
import com.ralvalor.appserver.config.ResourceConfig;
import com.ralvalor.appserver.config.WebConfig;
import com.ralvalor.appserver.filters.PrivateApplicationValve;
import com.ralvalor.appserver.filters.RequestMonitorValve;
import com.ralvalor.appserver.filters.RequestSetupValve;
import com.ralvalor.appserver.filters.StaxApplicationQueryValve;
import com.ralvalor.appserver.session.StaxSessionStore;
import com.ralvalor.jdbc.Driver;
import com.ralvalor.repository.LocalRepository;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.File;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.Timer;
import java.util.logging.Level;

import javax.servlet.ServletException;

import org.apache.catalina.ContainerEvent;
import org.apache.catalina.ContainerListener;
import org.apache.catalina.Context;
import org.apache.catalina.Engine;
import org.apache.catalina.LifecycleEvent;
import org.apache.catalina.LifecycleListener;
import org.apache.catalina.Loader;
import org.apache.catalina.Realm;
import org.apache.catalina.core.StandardContext;
import org.apache.catalina.deploy.ContextResource;
import org.apache.catalina.loader.WebappLoader;
import org.apache.catalina.session.PersistentManager;
import org.apache.catalina.session.PersistentManagerBase;
import org.apache.catalina.startup.Embedded;
import org.apache.catalina.valves.PersistentValve;

/**
 * Embedded Tomcat server driven by IAppServerConfiguration. It builds a server-level class loader
 * from module dependencies and creates one context per web config. It also installs engine valves,
 * data sources and an optional realm.
 */
public abstract class StaxAppServerBase extends TomcatServerBase {
	/**
	 * Set true only in initDataSources, when the session datasource names a configured resource.
	 * The start listener and ContextInitHelper read it, so they see clustering only if
	 * initDataSources ran first.
	 */
	protected boolean CLUSTER_SESSIONS = false;
	/**
	 * Static, so each constructed instance replaces the configuration seen JVM-wide through
	 * getConfiguration.
	 */
	protected static IAppServerConfiguration appServerConfig;
	protected ClassLoader classloader;
	protected String[] classpathEntries;
	protected File baseDir;
	protected int port;
	private Timer timer = new Timer();
	protected LocalRepository repository;
	
	ArrayList<Context> contexts = new ArrayList<Context>();

	static {
		try {
			// Loads the driver class once per JVM. If it is missing, the trace is printed and
			// startup continues.
			Class.forName("com.ralvalor.jdbc.Driver");
		}
		catch (ClassNotFoundException e) {
			//
			// Driver not found
			//
			e.printStackTrace();
		}
		// Sets the default time zone for the whole process, including hosted applications.
		TimeZone.setDefault(TimeZone.getTimeZone("GMT"));
	}
	
	public StaxAppServerBase(String baseDir, String workingDir, java.lang.ClassLoader classloader, String[] classpath, 
							 int port, IAppServerConfiguration config, String localRepositoryPath) {
		StaxAppServerBase.appServerConfig = config;
		this.baseDir = new File(baseDir);
		this.classloader = classloader;
		this.classpathEntries = classpath;
		this.port = port;
		
		if(localRepositoryPath != null) {
			repository = new LocalRepository(new File(localRepositoryPath));
		} else {
			repository = new LocalRepository();
		}
		
		// Publishes the resolved repository path as system property "stax.repository" for any code
		// in this JVM.
		System.setProperty("stax.repository", repository.getRepositoryPath());
		
		if(appServerConfig.getDriverCallbackBaseUrl() != null) {
			Driver.getDatabaseConnectInfoBaseURL = appServerConfig.getDriverCallbackBaseUrl();
		}
		
		// The system property, when present, overrides connectorProtocol. It is set before init
		// runs.
		String explicitConnectorProtocol = System.getProperty("stax.connector.protocol");
		if(explicitConnectorProtocol != null) {
			this.connectorProtocol = explicitConnectorProtocol;
		}
		
		// The class loader passed in becomes the parent of the module loader and is not kept
		// itself.
		this.classloader = createApplicationClassLoader(config, repository, classloader);
		init(workingDir, port);
	}
	
	public static IAppServerConfiguration getConfiguration() {
		return appServerConfig;
	}
	
	/**
	 * Server-level dependencies only. Each module's classpath entries come from
	 * META-INF/stax-module.xml. Any failure here is logged and the dependency skipped, because the
	 * outer catch also swallows the wrapped repository exception. A missing entry only warns.
	 */
	protected ClassLoader createApplicationClassLoader(IAppServerConfiguration config, LocalRepository repository, ClassLoader parent) {
		ArrayList<URL> urls = new ArrayList<URL>();
		// Used as a set: urls keeps first-seen order while repeated entries across modules are
		// added once.
		HashMap<URL, URL> urlTable = new HashMap<URL, URL>();
		
		for(DependencyConfig dependency: config.getDependencies()) {
			String dependencyId =  dependency.getOrg() + "/" + dependency.getName() + "-" + dependency.getRev();
			
			try {
				ModuleConfig module = new ModuleConfig();
				ModuleParser moduleParser = new ModuleParser();
				File moduleDir = null;
				
				try {
					moduleDir = repository.getModuleZip(dependency.getOrg(), dependency.getName(), dependency.getRev());
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
				
				if(moduleDir != null && moduleDir.exists()) {
					File moduleConfigFile = new File(moduleDir, "META-INF" + File.separator + "stax-module.xml");
					moduleParser.load(module, moduleConfigFile.getAbsolutePath());
					for(String classpathEntry: module.getClasspath()) {
						// Descriptor paths use '/' and are converted to the platform separator.
						File cpEntry = new File(moduleDir, classpathEntry.replace('/', File.separatorChar));
						if(cpEntry.exists()) {
							logger.log(Level.FINE, String.format("adding module classpath resource [%s:%s:%s", dependency.getOrg(), dependency.getName(), classpathEntry));
							
							try {
								URL cpEntryURL = cpEntry.toURI().toURL();
								
								if(!urlTable.containsKey(cpEntryURL)) {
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
		
		// URLClassLoader delegates to the parent first, so classes from the parent win over module
		// jars.
		return new URLClassLoader(urls.toArray(new URL[0]), parent);
	}
	
	/**
	 * Downloads server-level and every web config's dependencies into the repository. The first
	 * failure aborts with RuntimeException.
	 */
	protected static void fetchModules(IAppServerConfiguration appServerConfig, LocalRepository repository) {
		fetchModules(repository, appServerConfig.getDependencies());
		for(WebConfig webconfig: appServerConfig.getAppConfiguration().getWebConfigs()) {
			List<DependencyConfig> dependencies = webconfig.getDependencies();
			fetchModules(repository, dependencies);
		}
	}

	private static void fetchModules(LocalRepository repository, List<DependencyConfig> dependencies) {
		for(DependencyConfig dependency: dependencies) {
			try {
				repository.getModuleZip(dependency.getOrg(), dependency.getName(), dependency.getRev());
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}
	
	public StaxAppServerBase() {
	}
	
	@Override
	protected List<Context> createWebContexts(Embedded container) {
		for(WebConfig webconfig: appServerConfig.getAppConfiguration().getWebConfigs()) {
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
			
			StandardContext context = (StandardContext) container.createContext(webconfig.getContextRoot(), warDir);
			// The server-level loader is the parent, so module classes loaded there stay visible
			// to the webapp.
			WebappLoader loader = new WebappLoader(classloader);
		
			List<DependencyConfig> dependencies = webconfig.getDependencies();
			for(DependencyConfig dependency: dependencies) {
				ModuleConfig module = new ModuleConfig();
				ModuleParser moduleParser = new ModuleParser();
				File moduleDir = null;
				
				try {
					moduleDir = repository.getModuleZip(dependency.getOrg(), dependency.getName(), dependency.getRev());
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
				
				if(moduleDir != null && moduleDir.exists()) {
					File moduleConfigFile = new File(moduleDir, "META-INF" + File.separator + "stax-module.xml");
					moduleParser.load(module, moduleConfigFile.getAbsolutePath());
					for(String classpathEntry: module.getClasspath()) {
						File cpEntry = new File(moduleDir, classpathEntry.replace('/', File.separatorChar));
						if(cpEntry.exists()) {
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
					throw new RuntimeException("Missing required module: " + dependency.getOrg() + "/" + dependency.getName() + "-" + dependency.getRev());
				}
			}
			
			logger.log(Level.INFO, String.format("loading app [%s] from %s", webconfig.getContextRoot(), warDir));
			
			// The server classpath entries are added after the module entries.
			for(String classpathEntry: classpathEntries) {
				loader.addRepository(classpathEntry);
			}
		
			// tools.jar from JAVA_HOME/lib is added when found. Its absence only logs a warning.
			String javaHome = System.getenv("JAVA_HOME");
			if(javaHome != null) {
				File toolsJar = new File(javaHome, "lib" + File.separator + "tools.jar");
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
			context.setReloadable(true);
			context.setCrossContext(true);
			context.setDistributable(true);
		
			contexts.add(context);
			// The helper acts only on the first container event of this context.
			context.addContainerListener(new ContextInitHelper(context, appServerConfig, webconfig));
		
			final Context targetContext = context;
			context.addLifecycleListener(new LifecycleListener() {
				public void lifecycleEvent(LifecycleEvent evt) {
					// On start with clustering, the manager is replaced by a PersistentManager
					// storing sessions in table stax_sessions through the session datasource. The
					// -1 values remove the active-session limit and idle swap/backup thresholds.
					if(evt.getType().equals("start")) {
						if(CLUSTER_SESSIONS) {
						TomcatServerBase.logger.info("session clustering enabled using datasource: " +  
								appServerConfig.getAppConfiguration().getSessionDataSource());
						PersistentManagerBase managerBase = new PersistentManager();
		
						managerBase.setSaveOnRestart(true);
		
						managerBase.setMaxActiveSessions(-1);
						managerBase.setMinIdleSwap(-1);
						managerBase.setMaxIdleSwap(-1);
						managerBase.setMaxIdleBackup(-1);
		
		
						managerBase.setDistributable(true);
		
						StaxSessionStore jdbcStore = new StaxSessionStore();
		
						//use the resource
						jdbcStore.setDataSourceName(appServerConfig.getAppConfiguration().getSessionDataSource());
		
						//use default table name
						jdbcStore.setSessionTable("stax_sessions");
		
						if(appServerConfig.getAppConfiguration().getApplicationId() != null) {
							jdbcStore.setName(appServerConfig.getAppConfiguration().getApplicationId());
						}
		
						managerBase.setStore(jdbcStore);
		
						targetContext.setManager(managerBase);
						}
		
						// Removing first lets the configured value replace one already declared,
						// since addParameter refuses a duplicate name.
						for(ContextParamConfig param: webconfig.getParameters()) {
							targetContext.removeParameter(param.getName());
							targetContext.addParameter(param.getName(), param.getValue());
						}
					}
				}
			});
		}
		
		return contexts;
	}
	
	/**
	 * Sets JavaBean properties by name through their setters. Booleans are parsed from the value's
	 * string form, so anything but "true" (any case) gives false. Other values are passed
	 * unconverted, so the setter type must accept them.
	 */
	class ObjectProxy {
		private Object obj;
		private Map<String, PropertyDescriptor> pdsTable = new HashMap<String, PropertyDescriptor>();

		protected ObjectProxy(Object obj) throws IntrospectionException {
			
			Class<?> objClass = obj.getClass();
			
			BeanInfo bi = Introspector.getBeanInfo(objClass);
		
			PropertyDescriptor[] pds = bi.getPropertyDescriptors();
			for (int i = 0; i < pds.length; i++) {
				String name = pds[i].getName();
				pdsTable.put(name, pds[i]);
			}
			
			this.obj = obj;
		}
		
		public Object set (String name, Object value) 
		throws Exception
		{
			PropertyDescriptor pd = pdsTable.get(name);
			if (pd == null) {
				throw new NoSuchFieldException ("Unknown property: " + name);
			}
	
			Method setter = pd.getWriteMethod();
			
			if(pd.getPropertyType().equals(Boolean.TYPE)) {
				value = Boolean.parseBoolean(value.toString());
			}
			
			if (setter == null) {
				throw new NoSuchMethodException ("No write method for: " + name);
			}
		
			return setter.invoke(obj, new Object[] { value });
		}
	}

	
	@Override
	protected void initContainer( Embedded container, Engine engine ) throws ServletException{
		// Request setup is added first and request monitoring last. The query valve is added only
		// with a callback URL, the private valve only for private apps.
		engine.getPipeline().addValve(new RequestSetupValve(appServerConfig));
		
		if(appServerConfig.getServerCallbackUrl() != null) {
			engine.getPipeline().addValve(new StaxApplicationQueryValve(appServerConfig, port, timer));
		}
		
		if(appServerConfig.isPrivate()) {
			engine.getPipeline().addValve(new PrivateApplicationValve(appServerConfig));
		}
		
		engine.getPipeline().addValve(new RequestMonitorValve(appServerConfig));
		
		for(Context context: contexts) {
			// Besides binding resources, this sets CLUSTER_SESSIONS.
			initDataSources(context, appServerConfig.getAppConfiguration().getResources());
		}
		
		if(appServerConfig.getAppConfiguration().getRealm() != null) {
			initAuthenticationRealm(engine, appServerConfig.getAppConfiguration().getRealm());
		}
	}
	
	private void initAuthenticationRealm(Engine engine, RealmConfig realmConfig) {
		// Defaults to JDBCRealm. Loading through the module loader lets a realm class come from a
		// module. Any failure only warns, and no realm is set here.
		String className = realmConfig.getParametersMap().get("className");
		if(className == null) {
			className = "org.apache.catalina.realm.JDBCRealm";
		}
		
		try {
			Realm realm = (Realm) classloader.loadClass(className).newInstance();
			applyParametersToObject(realm, realmConfig.getParameters());
			engine.setRealm(realm);
		} catch (Exception e) {
			logger.log(Level.WARNING, "failed to initialize realm", e);
		}
	}
	
	/**
	 * Unknown names, missing setters and per-parameter errors are logged and skipped. Only an
	 * introspection failure stops with ServletException.
	 */
	private void applyParametersToObject(Object obj, List<ParamConfig> parameters) throws ServletException {
		try {
			ObjectProxy proxy = new ObjectProxy(obj);
			for(ParamConfig param: parameters) {
				try {
					proxy.set(param.getName(), param.getValue());
				} catch(NoSuchFieldException e) {
					logger.warning("unsupported parameter: " + param.getName());
				} catch (NoSuchMethodException e) {
					logger.warning("unsupported parameter: " + param.getName());
				} catch(Exception e) {
					logger.log(Level.WARNING, String.format("configuration error detected (param %s=%s)", param.getName(), param.getValue()), e);
				}
			}
		} catch (IntrospectionException e) {
			throw new ServletException(e);
		}
	}
	
	private void initDataSources(Context context, List<ResourceConfig> resources) {
		String sessionDataSource = appServerConfig.getAppConfiguration().getSessionDataSource();
		
		for(ResourceConfig resourceConfig: resources) {
			ContextResource resource = new ContextResource();
			String resourceName = resourceConfig.getName();
			resource.setName(resourceName);
			resource.setType(resourceConfig.getType());
			resource.setAuth(resourceConfig.getAuth());
			resource.setScope("Shareable");
			
			HashMap<String, String> dsProperties = new HashMap<String, String>();
			
			for(ParamConfig param: resourceConfig.getParameters()) {
				resource.setProperty(param.getName(), param.getValue());
				dsProperties.put(param.getName(), param.getValue());
			}
			
			// Set after the parameters, so it replaces any "factory" parameter.
			resource.setProperty("factory", "com.ralvalor.jdbc.StaxDataSourceFactory");
			context.getNamingResources().addResource(resource);
			
			if(sessionDataSource != null && sessionDataSource.equals(resourceName)) {
				CLUSTER_SESSIONS = true;
			}
		}
		
		// Warns when a session datasource is named but matches no resource.
		if(sessionDataSource != null && !CLUSTER_SESSIONS) {
			TomcatServerBase.logger.warning("session datasource [" + sessionDataSource + "]not defined, session clustering is not enabled");
		}
	}
	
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
			if(!inited) {
				inited = true;
				if(CLUSTER_SESSIONS) {
					PersistentValve pValve = new PersistentValve();
					context.getPipeline().addValve(pValve);
				}
				if(config.getColdFusionLicense() != null) {
					initCFLicense(context.getLoader(), config.getColdFusionLicense());
				}

			}
		}
		
		/**
		 * A background thread polls each second, up to 30 times, for the loader's class loader. It
		 * then retries the license service each second until one is returned, sets the key and
		 * ends. If the class is absent, the thread ends silently.
		 */
		private void initCFLicense(final Loader loader, final String licenseSN) {
			Thread th = new Thread(new Runnable() {
				public void run() {
					Object licenseService = null;
					try {
						for(int i = 0; i < 30; i++) {
							if(loader.getClassLoader() != null) {
								Class cls = loader.getClassLoader().loadClass("coldfusion.server.ServiceFactory");
								Method m = cls.getMethod("getLicenseService");
								while(licenseService == null) {
									licenseService = m.invoke(null);
									if(licenseService != null) {
										Method setter = licenseService.getClass().getMethod("setLicenseKey", new Class[]{String.class});
										setter.invoke(licenseService, new Object[] {licenseSN});
									}
									Thread.sleep(1000);
								}
								return;
							} else {
								Thread.sleep(1000);
							}
						}
						TomcatServerBase.logger.log(Level.WARNING, "application classloader never became available");
					} catch(ClassNotFoundException cfne) {
						//noop
					} catch (Exception e) {
						TomcatServerBase.logger.log(Level.WARNING, "error initializing CF license");
						e.printStackTrace();
					}
				}
			});
			
			th.start();
		}
	}
}
