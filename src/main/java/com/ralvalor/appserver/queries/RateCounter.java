/*
 * Contract for a named counter whose value is refreshed by updateValue and read by getValue.
 */
package com.ralvalor.appserver.queries;

public interface RateCounter {
    String getCounterName();
    void updateValue();
    double getValue();
}
