package com.ralvalor.appserver.config;

/**
 * Present when the server configuration holds a session-persistence element.
 */
public class SessionConfig {
}
