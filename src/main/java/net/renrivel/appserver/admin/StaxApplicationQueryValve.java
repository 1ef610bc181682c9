/*
 * Answers status, statistics and thread queries on paths under /_stax and hands every other
 * request to the next valve. invoke routes by prefix, handleStaxQuery looks the full URI up in a
 * table built once in the constructor, and the matching handler writes the response itself.
 */
package net.renrivel.appserver.admin;

import com.ralvalor.appserver.IAppServerConfiguration;
import com.ralvalor.appserver.queries.AppStatsQuery;
import com.ralvalor.appserver.queries.QueryHandler;
import com.ralvalor.appserver.queries.ThreadsQuery;
import com.thoughtworks.xstream.XStream;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.Valve;
import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.Response;
import org.apache.catalina.valves.ValveBase;

public class StaxApplicationQueryValve extends ValveBase {
	private Map<String,QueryHandler> handlers;
	private StatusHandler statusHandler;
	
	public StaxApplicationQueryValve (IAppServerConfiguration config, int serverPort, Timer timer) throws ServletException {
		handlers =  new HashMap<String,QueryHandler>();
		statusHandler = new StatusHandler();
		
		// Keys are matched against the whole request URI, so a trailing slash or extra segment
		// such as /_stax/status/ finds no handler and gets 404.
		handlers.put("/_stax/status",statusHandler);		
		handlers.put("/_stax/stats", new AppStatsQuery(serverPort, timer));
		handlers.put("/_stax/threads",new ThreadsQuery());
	}

	
	@Override
	public void invoke(Request request, Response response) throws IOException, ServletException {
		if ( request.getRequestURI().startsWith("/_stax") ) {
			try {
				handleStaxQuery ( request, response );
			} catch (Exception e) {
				response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,"Internal error");
			}
		} else {
			Valve nextValve = getNext();
			if (nextValve != null) {
				nextValve.invoke(request, response);
			}
		}
	}

	private void handleStaxQuery(Request request, Response response) throws ServletException, IOException    {
		QueryHandler handler = handlers.get(request.getRequestURI());
		if ( handler != null ) {
			handler.handleQuery(request, response);
		} else {
			response.sendError(HttpServletResponse.SC_NOT_FOUND,"Not found");
		}
	}
	
	class StatusHandler extends QueryHandler {
		
		@Override
		public void handleQuery(Request request, Response response) throws IOException, ServletException {			
			// Always reports active; the handler reads nothing from the request.
			StatusResult result = new StatusResult ( "active" );								
			writeXMLResponse(request, response, result);
		}
		
		@Override
		protected void configureXStream(XStream xstream) {
			// Registers StatusResult's annotations so XStream applies them when writing the
			// result.
			xstream.processAnnotations(StatusResult.class);
		}
				
	}
}
