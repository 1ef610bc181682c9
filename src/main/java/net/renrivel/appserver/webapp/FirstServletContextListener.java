/*
 * Writes an info line through java.util.logging when a web application's context starts and when
 * it is destroyed, naming the application by its context path.
 */
package net.renrivel.appserver.webapp;

import java.util.logging.Logger;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
 * Logs the start and stop of each web application. WebAppEngine registers it first on every
 * context.
 */
public class FirstServletContextListener implements ServletContextListener {
	private static Logger logger = Logger.getLogger(FirstServletContextListener.class.getName());

	public void contextInitialized(ServletContextEvent evt) {
		logger.info("application started: " + describe(evt.getServletContext()));
	}

	public void contextDestroyed(ServletContextEvent evt) {
		logger.info("application stopped: " + describe(evt.getServletContext()));
	}

	private String describe(ServletContext servletContext) {
		String path = servletContext.getContextPath();
		// The root context's path is empty and is logged as /.
		return "".equals(path) ? "/" : path;
	}
}
