package net.renrivel.appserver.admin;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

/**
 * Finds the MBeanServer holding a given MBean among the servers registered with
 * MBeanServerFactory.
 */
public class MBeanHelper {

	/**
	 * Returns the first registered MBeanServer that holds the named bean, or null when none does
	 * (a malformed name included).
	 */
	public static MBeanServer findMBeanServerByMBeanName(String objectName) {
		ObjectName name;
		try {
			name = new ObjectName(objectName);
		} catch (MalformedObjectNameException e) {
			return null;
		}
		// A null agent id lists every server known to MBeanServerFactory, in the order it returns
		// them.
		for (MBeanServer server : MBeanServerFactory.findMBeanServer(null)) {
			if (server.isRegistered(name)) {
				return server;
			}
		}
		return null;
	}
}
