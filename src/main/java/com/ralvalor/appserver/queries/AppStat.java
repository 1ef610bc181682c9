/*
 * Holds one named numeric statistic; XStream writes both fields as attributes of its element
 * instead of as child elements.
 */
package com.ralvalor.appserver.queries;

import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

class AppStat {
    @XStreamAsAttribute
    public String name;
    @XStreamAsAttribute
    public double value;

    AppStat(String name, double value) {
        this.name = name;
        this.value = value;
    }

    
}
