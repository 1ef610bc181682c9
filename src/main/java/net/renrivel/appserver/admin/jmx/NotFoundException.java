package net.renrivel.appserver.admin.jmx;

/**
 * No such MBean, attribute or operation; JMXValve answers 404.
 */
@SuppressWarnings("serial")
public class NotFoundException extends Exception {

    /**
     * The message says what is missing, such as "MBean not found: " followed by the name.
     */
    public NotFoundException(String message) {
        super(message);
    }
}
