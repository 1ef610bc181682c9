/*
 * Turns a cumulative JMX attribute into a per-interval amount. Each updateValue reads the
 * attribute's current total and keeps the difference from the previous read, which getValue
 * returns until the next update. The object name is parsed again on every read, and only Long or
 * Integer attribute values count.
 */
package com.ralvalor.appserver.queries;

import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.ReflectionException;

public class MBeanIntervalCounter implements RateCounter {

    private String counterName;
    private String objectName;
    private String attribute;
    private MBeanServer server;
    protected double lastTotalValue;
    protected double currentValue;

    public MBeanIntervalCounter(String counterName, String objectName, String attribute, MBeanServer server) {
        this.counterName = counterName;
        this.objectName = objectName;
        this.attribute = attribute;
        this.server = server;
    }

    public String getCounterName() {
        return counterName;
    }

    /**
     * Totals of 100 then 160 across two updates give 60; the first update gives the whole total,
     * since lastTotalValue starts at 0.
     */
    public void updateValue() {
        double newTotalValue = getMBeanStat();
        double diff = newTotalValue - lastTotalValue;
        lastTotalValue = newTotalValue;
        currentValue = diff;
    }

    public double getValue() {
        return currentValue;
    }

    /**
     * Returns 0 when the read fails or the value is null or not a Long or Integer; that 0 then
     * becomes the new total, so the next update's difference is measured from 0.
     */
    protected double getMBeanStat() {

        try {
            ObjectName name  = new ObjectName(this.objectName);

            Object objectValue = server.getAttribute(name, this.attribute);
            if (objectValue != null) {
                if (objectValue instanceof Long) {
                    return (Long) objectValue;
                }
                else if (objectValue instanceof Integer) {
                    return (Integer) objectValue;
                }
            }
        }
        catch (MalformedObjectNameException e) {
            e.printStackTrace();
        }
        catch (NullPointerException e) {
            e.printStackTrace();
        }
        catch (AttributeNotFoundException e) {
            e.printStackTrace();
        }
        catch (InstanceNotFoundException e) {
            e.printStackTrace();
        }
        catch (MBeanException e) {
            e.printStackTrace();
        }
        catch (ReflectionException e) {
            e.printStackTrace();
        }
        return 0;
    }

}
