package com.ralvalor.appserver.queries;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

/**
 * One stack frame of a thread, written as a single "frame" element with attributes.
 */
@XStreamAlias("frame")
class StackData {
    /**
     * Field names become the attribute names: className, methodName, fileName and lineNumber.
     */
    @XStreamAsAttribute
    public String className;
    @XStreamAsAttribute
    public String methodName;
    @XStreamAsAttribute
    public String fileName;
    @XStreamAsAttribute
    public int lineNumber;

    StackData(String className, String methodName, String fileName, int lineNumber) {
        this.className = className;
        this.methodName = methodName;
        this.fileName = fileName;
        this.lineNumber = lineNumber;
    }
}
