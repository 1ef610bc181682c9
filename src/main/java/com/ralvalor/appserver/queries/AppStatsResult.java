/*
 * Collects stats in the order they are added and serializes them as a StatsResult element.
 */
package com.ralvalor.appserver.queries;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.ArrayList;
import java.util.List;

@XStreamAlias("StatsResult")
class AppStatsResult {
    /**
     * Implicit, so each AppStat becomes a stat element directly under the root, with no wrapping
     * list element.
     */
    @XStreamImplicit(itemFieldName="stat")
    public List<AppStat> stats = new ArrayList<AppStat>();

    public void add(AppStat stat) {
        stats.add(stat);
    }

    public void add(String name, double value) {
        stats.add(new AppStat(name, value));
    }
}
