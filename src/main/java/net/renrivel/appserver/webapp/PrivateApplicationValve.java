/*
 * Lets a request through only when its stax-auth cookie holds a ticket the callback server
 * accepts, and otherwise serves a login form or processes its submission. invoke checks the cookie
 * with isAuthenticated, which consults the shared ticket cache before asking the server to renew.
 * A request carrying staxauth sends username and password to authenticateUser, and a returned
 * ticket becomes the cookie before a redirect to the target. init, run by the constructor, creates
 * the callback client and refuses to start without a callback URL and token.
 */
package net.renrivel.appserver.webapp;

import com.ralvalor.appserver.IAppServerConfiguration;
import com.ralvalor.appserver.ServerCallbackClient;
import com.ralvalor.appserver.utils.StreamHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;

import org.apache.catalina.Valve;
import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.Response;
import org.apache.catalina.valves.ValveBase;

/**
 * Performs authentication on all user requests, and either allows the request
 * to proceed, or returns the user to a login form.   
 */
public class PrivateApplicationValve extends ValveBase {

	private IAppServerConfiguration config;
	private ServerCallbackClient  serverCallbackClient;
	/**
	 * Tickets confirmed by the callback server, keyed by ticket. Entries are never removed, so a
	 * cached ticket is accepted with no further callback. Request threads share it.
	 */
	private Map<String,ServerCallbackClient.AuthenticationResult> authTickets = new ConcurrentHashMap<String, ServerCallbackClient.AuthenticationResult>();
	
	public PrivateApplicationValve(IAppServerConfiguration config) throws ServletException {
		init ( config );
	}
	
	public void init(IAppServerConfiguration config) throws ServletException {
		this.config = config;
		
		// An empty string counts as missing, like null, for both settings.
		if ( isEmptyOrNull(config.getServerCallbackAuthToken()) || isEmptyOrNull(config.getServerCallbackUrl())) {
			throw new ServletException ( 
					"Illegal state: cannot use private application without configuring server callbacks");					
												
		}					
		
		serverCallbackClient = new ServerCallbackClient ( config.getServerCallbackUrl(), 
				config.getServerCallbackAuthToken() );
		
	}
	
	private boolean isEmptyOrNull ( String val ) {
		return val == null || val.equals("");
	}	
	
	// A redirect target must be a path on this server, not another host
	private static boolean isLocalPath ( String url ) {
		return url.startsWith("/") && !url.startsWith("//") && !url.startsWith("/\\");
	}
	
	@Override
	public void invoke(Request request, Response response) throws IOException, ServletException {		
		String authToken = getCookieValue (request.getCookies(),"stax-auth", null);
		
		if ( authToken != null && isAuthenticated(authToken) ) {
			Valve nextValve = getNext();
			if ( nextValve != null ) {
				nextValve.invoke(request,response);
			}
			
		} else {
			String targetUrl = request.getParameter("targetUrl");
			// Without a usable targetUrl the user returns to the page they asked for, e.g.
			// /reports?x=1 gives /reports since getRequestURI leaves out the query string.
			if ( targetUrl == null || !isLocalPath(targetUrl) ) {
				targetUrl = request.getRequestURI();
			}
			if ( request.getParameter("staxauth") != null ) {
				String userAuth = authenticateUser (request.getParameter("username"), 
							        request.getParameter("password") );
				if ( userAuth != null ) {
					Cookie cookie = new Cookie("stax-auth",userAuth);
					cookie.setPath("/");
					// A negative max age keeps the cookie only until the browser closes.
					cookie.setMaxAge(-1);
				 	response.addCookie(cookie);
				 	response.sendRedirect(targetUrl);
				} else {
					// Failed logins get the same form again, with the target kept.
					displayLoginForm(request, response, targetUrl);
				}
			} else {
				displayLoginForm(request, response, targetUrl);
			}
		}
	}

	private String authenticateUser(String username, String password) throws IOException {		
		ServerCallbackClient.AuthenticationResult result  = serverCallbackClient.getApplicationTicket ( username, password );
		// A null ticket leaves the cache unchanged and makes invoke show the form again.
		String authTicket = result.getAuthTicket();
		if ( authTicket != null ) {
			authTickets.put(authTicket,result);
		}
		return authTicket; 
	}
	
	private boolean isAuthenticated(String authToken) throws IOException {
		ServerCallbackClient.AuthenticationResult result = authTickets.get(authToken);
		if ( result == null ) {
			// A cache miss costs one callback per request; the result is cached under the ticket
			// the server returns, so if that differs from the cookie value the next request with
			// the old cookie calls out again.
			result = serverCallbackClient.renewApplicationTicket ( authToken);
			String authTicket = result.getAuthTicket();
			if ( authTicket != null ) {
				authTickets.put(authTicket, result);
				return true;
			}
			return false;			
		} 
		return true;	
	}

	private void displayLoginForm(Request request, Response resp, String targetUrl) throws IOException {
		PrintWriter out = resp.getWriter();
		InputStream loginFormIn = getClass().getResourceAsStream ( "/com/ralvalor/appserver/filters/loginForm.htm");
		try {
			String formContent = new String (StreamHelper.readAll(loginFormIn),"utf-8");
			// Every ${targetUrl} placeholder is replaced with the escaped value, e.g. /a?b="x"
			// becomes /a?b=&quot;x&quot;.
			formContent = formContent.replace("${targetUrl}", escapeHtml(targetUrl) );
			out.println (formContent);
		} finally {
			if ( out != null ) {
				// Closing the writer ends the response, so nothing can be written after the form.
				out.close();
			}
			if ( loginFormIn != null ) {
				loginFormIn.close();
			}
		}
	}

	// Escapes a value for safe insertion into the HTML login form
	private static String escapeHtml ( String value ) {
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
	  public static String getCookieValue(Cookie[] cookies,
	                                      String cookieName,
	                                      String defaultValue) {
	    if (cookies == null) {
	      return(defaultValue);
	    }
	    // Returns the value of the first cookie with the exact name; a null array or no match
	    // gives defaultValue.
	    for(int i=0; i<cookies.length; i++) {
	      Cookie cookie = cookies[i];
	      if (cookieName.equals(cookie.getName())) {
	        return(cookie.getValue());
	      }
	    }
	    return(defaultValue);
	  }		
}
