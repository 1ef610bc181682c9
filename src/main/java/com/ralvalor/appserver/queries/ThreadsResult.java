/*
 * Root ThreadsResult element whose implicit list writes each ThreadData as a thread element
 * directly under it.
 */
package com.ralvalor.appserver.queries;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.ArrayList;
import java.util.List;

@XStreamAlias("ThreadsResult")
class ThreadsResult {

    @XStreamImplicit(itemFieldName="thread")
    private List<ThreadData> stats = new ArrayList<ThreadData>();

    public void add(ThreadData thread) {
        stats.add(thread);
    }
}
