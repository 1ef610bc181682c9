package com.ralvalor.appserver;

/**
 * StaxAppServerDaemon offers start/stop/destroy entry points so that StaxAppServer can be run under a daemon launcher such as jsvc.
 */
public class StaxAppServerDaemon {

    private String[] args;

    public void init(String[] args) {
        this.args = args;
    }

    public void start() throws Exception {
        // Runs main in the calling thread. In run mode it does not return until the wait ends.
        StaxAppServer.main(args);
    }

    public void stop() throws Exception {
    }

    public void destroy() {
    }
}
