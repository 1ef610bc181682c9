package net.renrivel.appserver.webapp;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.logging.ErrorManager;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import org.apache.catalina.Container;
import org.apache.catalina.ContainerEvent;
import org.apache.catalina.ContainerListener;
import org.apache.catalina.core.ContainerBase;

/**
 * Forwards a web application's log records to the log service: each record is posted to
 * baseUrl/log with the form fields license, source, level and message.
 * <p>
 * What the application logs through its ServletContext goes to the context's logger, the
 * java.util.logging logger named after the container. The forwarding handler is added to that
 * logger when the context starts its listeners and removed after they are destroyed.
 */
public class LoggingContext implements ContainerListener {
	private String baseUrl;
	private String license;
	private String source;
	private Logger contextLogger;
	private Handler handler = new LogServiceHandler();

	public LoggingContext(String baseUrl, String license, String source) {
		this.baseUrl = baseUrl;
		this.license = license;
		this.source = source;
	}

	public void containerEvent(ContainerEvent evt) {
		// The null check keeps a second start event from adding the handler twice.
		if ("beforeContextInitialized".equals(evt.getType()) && contextLogger == null) {
			contextLogger = Logger.getLogger(getLoggerName(evt.getContainer()));
			contextLogger.addHandler(handler);
		} else if ("afterContextDestroyed".equals(evt.getType()) && contextLogger != null) {
			contextLogger.removeHandler(handler);
			// Cleared so that a restarted context adds the handler again.
			contextLogger = null;
		}
	}

	/**
	 * The name ContainerBase gives a container's logger: its class name, then the name of every
	 * container from the engine down in brackets, an empty name written as "/".
	 */
	private static String getLoggerName(Container container) {
		// Walks up from the context, putting each parent in front. A context "" under host
		// "localhost" under engine "Catalina" gives
		// "org.apache.catalina.core.ContainerBase.[Catalina].[localhost].[/]".
		String name = null;
		for (Container current = container; current != null; current = current.getParent()) {
			String containerName = current.getName();
			if (containerName == null || containerName.equals("")) {
				containerName = "/";
			}
			name = "[" + containerName + "]" + (name != null ? "." + name : "");
		}
		return ContainerBase.class.getName() + "." + name;
	}

	private class LogServiceHandler extends Handler {
		private SimpleFormatter formatter = new SimpleFormatter();

		@Override
		public void publish(LogRecord record) {
			if (!isLoggable(record)) {
				return;
			}
			// Fills in the record's parameters, without the date and level that
			// SimpleFormatter.format adds.
			String message = formatter.formatMessage(record);
			if (record.getThrown() != null) {
				StringWriter trace = new StringWriter();
				record.getThrown().printStackTrace(new PrintWriter(trace));
				message = message + "\n" + trace;
			}
			try {
				// license and source must not be null, because URLEncoder then throws
				// NullPointerException, not IOException.
				String form = "license=" + URLEncoder.encode(license, "UTF-8")
						+ "&source=" + URLEncoder.encode(source, "UTF-8")
						+ "&level=" + URLEncoder.encode(record.getLevel().getName(), "UTF-8")
						+ "&message=" + URLEncoder.encode(message, "UTF-8");
				// One synchronous POST is made per record, on the thread that logged it.
				HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + "/log").openConnection();
				connection.setDoOutput(true);
				connection.setRequestMethod("POST");
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				OutputStream out = connection.getOutputStream();
				out.write(form.getBytes("UTF-8"));
				out.close();
				// Any status but 200 counts as a failure, including other 2xx codes.
				int status = connection.getResponseCode();
				connection.disconnect();
				if (status != HttpURLConnection.HTTP_OK) {
					reportError("log service answered " + status, null, ErrorManager.WRITE_FAILURE);
				}
			} catch (IOException e) {
				// Failures go to the ErrorManager, not to a logger, so a failed post sends nothing
				// back through this handler.
				reportError("cannot forward log record to " + baseUrl, e, ErrorManager.WRITE_FAILURE);
			}
		}

		@Override
		public void flush() {
		}

		@Override
		public void close() {
		}
	}
}
