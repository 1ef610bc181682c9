package com.ralvalor.appserver;

public class SnazAppServer {
    public static void main( String[] args ) {
        // Alternate entry point that passes the arguments through to StaxAppServer.main unchanged.
        StaxAppServer.main(args);
    }
}
