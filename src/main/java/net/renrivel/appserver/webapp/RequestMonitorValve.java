package net.renrivel.appserver.webapp;

import com.ralvalor.appserver.IAppServerConfiguration;
import com.ralvalor.appserver.ServerCallbackClient;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;

import org.apache.catalina.Lifecycle;
import org.apache.catalina.LifecycleListener;
import org.apache.catalina.Valve;
import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.Response;
import org.apache.catalina.util.LifecycleSupport;
import org.apache.catalina.valves.ValveBase;

/**
 * Stamps each request's time. A background thread reports ACTIVE or IDLE to the callback server
 * until the engine stops the valve.
 */
public class RequestMonitorValve extends ValveBase implements Lifecycle {

	private IAppServerConfiguration serverConfig;
	private IdleTimer idleTimer;	
	private ServerCallbackClient serverCallbackClient;
	private Thread monitor;
	private LifecycleSupport lifecycle = new LifecycleSupport(this);
		
	public RequestMonitorValve(IAppServerConfiguration config) throws ServletException {
		init ( config );
	}
		
	@Override
	public void invoke(Request request, Response response) throws IOException, ServletException {
		idleTimer.notifyRequestReceived();
		Valve nextValve = getNext();
		if ( nextValve != null ) {
			nextValve.invoke(request,response);
		}
	}

	public void init(IAppServerConfiguration config) throws ServletException {
		// Without both settings no client exists, and the timer runs without reporting.
		if ( config.getServerCallbackAuthToken() != null && config.getServerCallbackUrl() != null ) {
			serverCallbackClient = new ServerCallbackClient ( config.getServerCallbackUrl(), 
				config.getServerCallbackAuthToken() );			
		}
		
		// Idle timeout and status interval are equal here, which passes the IdleTimer check. The
		// handler callbacks do nothing.
		idleTimer = new IdleTimer ( config.getStatusInterval(), config.getStatusInterval(), serverCallbackClient, new IdleTimeoutHandler() {
			@Override
			public void enterActiveState() {
			}
			
			@Override
			public void enterIdleState(long idleSeconds) {
			}			
		});
		
		// The monitor thread runs from here until stop.
		start();
	}	

	public void start() {
		// The engine's start finds the thread from init running; a start after stop runs a new one.
		if ( monitor == null ) {
			monitor = new Thread ( idleTimer, "requestMonitor");
			monitor.start();
		}
	}

	public void stop() {
		if ( monitor != null ) {
			monitor.interrupt();
			monitor = null;
		}
	}

	public void addLifecycleListener(LifecycleListener listener) {
		lifecycle.addLifecycleListener(listener);
	}

	public LifecycleListener[] findLifecycleListeners() {
		return lifecycle.findLifecycleListeners();
	}

	public void removeLifecycleListener(LifecycleListener listener) {
		lifecycle.removeLifecycleListener(listener);
	}
	
	interface IdleTimeoutHandler {
		void enterIdleState(long idleSeconds);
		
		void enterActiveState();
	}
	
	static class IdleTimer implements Runnable {
		/**
		 * milliseconds since 1970 epoch
		 */
		public volatile long lastRequestMillis;
		
		private int idleTimeoutSecs;
		private int statusIntervalSecs;
		private IdleTimeoutHandler timeoutHandler;
		private volatile ServerCallbackClient.State state = ServerCallbackClient.State.ACTIVE;
		private ServerCallbackClient callbackClient;
		private Map<String,Integer> errors = new HashMap<String,Integer>();
		
		/**
		 * Initializes an IdleTimer.  

		 * @param idleTimeout the amount of time in seconds to elapse before state transitions 
		 * from ACTIVE to IDLE.
		 * @param statusInterval numbers of seconds to wait between status updates to the callback server,
		 *   and to check whether idle timeout has elapsed.   
		 * @param callbackClient optional client used to report the status.
		 * @param timeoutHandler optional timeoutHandler to be notified when state changes.
		 */
		IdleTimer ( int idleTimeout, int statusInterval, ServerCallbackClient callbackClient, 
					IdleTimeoutHandler timeoutHandler ) {
			// For example, a 60 s interval with a 30 s timeout is rejected. The timeout could
			// lapse and clear between two checks unseen.
			if ( idleTimeout < statusInterval ) {
				throw new IllegalStateException( 
					"idleTimeout is less than statusInterval: this leads to time windows that can miss active states");
			}
			
			idleTimeoutSecs = idleTimeout;
			statusIntervalSecs = statusInterval;
			this.timeoutHandler = timeoutHandler;
			this.callbackClient = callbackClient;
			this.lastRequestMillis = System.currentTimeMillis();
		}

		/**
		 * Every request refreshes the time. The lock is taken only when the state is not already
		 * ACTIVE.
		 */
		public void notifyRequestReceived() {
			lastRequestMillis = System.currentTimeMillis();
			
			if ( state != ServerCallbackClient.State.ACTIVE ) {
				synchronized (this) {
					setState(ServerCallbackClient.State.ACTIVE);
				}
			}			
		}
		
		/**
		 * Whole seconds, truncated: 2999 ms gives 2.
		 */
		private long getIdleSeconds() {
			return ( System.currentTimeMillis()-lastRequestMillis)/1000;			
		}
		
		/**
		 * The handler hears only real changes, never repeats.
		 */
		private synchronized void setState(ServerCallbackClient.State state) {
			if ( this.state != state ) {
				this.state = state;

				if ( timeoutHandler != null ) {
					if ( state == ServerCallbackClient.State.IDLE ) {
						timeoutHandler.enterIdleState(getIdleSeconds());
					} else if ( state == ServerCallbackClient.State.ACTIVE ) {
						timeoutHandler.enterActiveState();
					} else {
						throw new IllegalStateException();
					}
				}
			}			
		}
		
		public void run() {
			while (true) {
				try {
					long idleSecs = getIdleSeconds();
					// The comparison is strict. With a 60 s timeout, IDLE starts at 61 whole
					// seconds. Status is sent on every pass, changed or not.
					if ( idleSecs > idleTimeoutSecs ) {
						setState(ServerCallbackClient.State.IDLE);
					} else {
						setState(ServerCallbackClient.State.ACTIVE);
					}
					if ( callbackClient != null ) {
						callbackClient.updateStatus(state);
					}						
				} catch ( Exception e ) {
					// Errors are keyed by class name plus message. Each key prints 25 times, then
					// one notice, then nothing. The count stops at 26.
					Integer errorCount = errors.get(e.getClass().getName()+e.getMessage() );
					if ( errorCount == null || errorCount < 25 ) {
						e.printStackTrace();
						errors.put(e.getClass().getName()+e.getMessage(), 
								        errorCount == null ? 1 : errorCount+1 );
					} else if (errorCount == 25 ) {
						System.err.println("Error is repeating, and will now be silent: " + e.getMessage() );
						errors.put(e.getClass().getName()+e.getMessage(), 
						        errorCount == null ? 1 : errorCount+1 );
					}					
				}
				
				try {
					// Interruption ends the loop: the valve has stopped.
					Thread.sleep(statusIntervalSecs*1000);
				} catch (InterruptedException e) {					
					return;
				}				
			}
		}
	}	
}
