/*
 * Holds one thread's name, state and stack frames for XStream output as a thread element; XStream
 * writes the private stack list too, through reflection.
 */
package com.ralvalor.appserver.queries;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.util.ArrayList;
import java.util.List;

@XStreamAlias("thread")
class ThreadData {
    public String name;
    public String state;
    private List<StackData> stack = new ArrayList<StackData>();

    ThreadData(String name, String state) {
        this.name = name;
        this.state = state;
    }

    public void addStack(StackData stackData) {
        stack.add(stackData);
    }
}
