/*
 * Reports how much a numeric MBean attribute grew between two calls to updateValue. updateValue
 * reads the attribute's running total through getMBeanStat, stores the difference from the
 * previous total as the current value and keeps the new total for the next call; getValue returns
 * that difference until the next update.
 */
package net.renrivel.appserver.admin;

import com.ralvalor.appserver.queries.RateCounter;

import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.ReflectionException;

public class MBeanIntervalCounter implements RateCounter  {

	private String counterName;
	private String objectName;
	private String attribute;
	private MBeanServer server;
	/**
	 * Starts at 0, so the first update reports the whole total, e.g. a total of 120 gives 120.
	 */
	protected double lastTotalValue;
	protected double currentValue;

	public MBeanIntervalCounter(String counterName, String objectName, String attribute) {
		this.counterName = counterName;
		this.objectName = objectName;
		this.attribute = attribute;
	}

	public String getCounterName() {
		return counterName;
	}

	public void updateValue() {
		double newTotalValue = getMBeanStat();

		double diff = newTotalValue - lastTotalValue;

		lastTotalValue = newTotalValue;

		currentValue = diff;
	}

	public double getValue() {
		return currentValue;
	}

	private MBeanServer getServer() {
		if (server ==  null) {
			// A null result is not cached, so the lookup is retried on each read until a server is
			// found.
			server=MBeanHelper.findMBeanServerByMBeanName(objectName);
		}
		return server;
	}

	protected double getMBeanStat() {
		try {
			MBeanServer server = getServer();
			if ( server == null) {
				return 0;
			}

			ObjectName name = new ObjectName ( objectName );
			Object objectValue = server.getAttribute(name, attribute);
			if ( objectValue == null) {
				return 0;
			}
			// Only Long and Integer values are read; any other type, a null value, a missing
			// server or a caught exception yields 0, which updateValue still stores as the new
			// total.
			if ( objectValue instanceof Long ) {
				return (Long) objectValue;
			} else if ( objectValue instanceof Integer ) {
				return (Integer) objectValue;
			}

		} catch (MalformedObjectNameException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (AttributeNotFoundException e) {
			e.printStackTrace();
		} catch (InstanceNotFoundException e) {
			e.printStackTrace();
		} catch (MBeanException e) {
			e.printStackTrace();
		} catch (ReflectionException e) {
			e.printStackTrace();
		}

		return 0;
	}
}
