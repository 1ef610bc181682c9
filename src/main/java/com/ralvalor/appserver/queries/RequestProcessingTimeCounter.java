/*
 * Reports a cumulative processing-time attribute as an average per request over each interval,
 * using a separate request counter's interval value.
 */
package com.ralvalor.appserver.queries;

import javax.management.MBeanServer;

public class RequestProcessingTimeCounter extends MBeanIntervalCounter {

    private RateCounter requestsCounter;
    private double requestCount;

    public RequestProcessingTimeCounter(String counterName, String objectName, String attribute, MBeanServer server, RateCounter requestsCounter) {
        super(counterName, objectName, attribute, server);
        this.requestsCounter = requestsCounter;
    }

    @Override
    public void updateValue() {
        super.updateValue();
        // That counter must be updated earlier in the same tick for this value to match the
        // interval.
        requestCount = requestsCounter.getValue();
    }

    @Override
    public double getValue() {
        double value = super.getValue();
        // 3000 over 60 requests gives 50; no requests or no time gives 0 instead of dividing by
        // zero.
        if (requestCount == 0 || value == 0) {
            return 0;
        }
        return value / requestCount;
    }
}
