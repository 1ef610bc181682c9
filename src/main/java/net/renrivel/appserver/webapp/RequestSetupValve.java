/*
 * Sets UTF-8 as each request's character encoding, then passes the request to the next valve if
 * one exists.
 */
package net.renrivel.appserver.webapp;

import com.ralvalor.appserver.IAppServerConfiguration;

import java.io.IOException;

import javax.servlet.ServletException;

import org.apache.catalina.Valve;
import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.Response;
import org.apache.catalina.valves.ValveBase;

public class RequestSetupValve extends ValveBase {

	public RequestSetupValve(IAppServerConfiguration config) throws ServletException {
		init ( config );
	}

	public void invoke(Request request, Response response) throws IOException, ServletException {
		// Must run before any parameter is read, since the servlet API ignores an encoding set
		// after that.
		request.setCharacterEncoding("UTF-8");

		Valve nextValve = getNext();
		if ( nextValve != null ) {
			nextValve.invoke(request,response);
		}
	}

	public void init(IAppServerConfiguration config) throws ServletException {
	}	
}
