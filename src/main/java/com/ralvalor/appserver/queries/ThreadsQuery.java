/*
 * Answers a query with a dump of every live thread. For each id it takes the name, state and full
 * stack from the JVM thread bean, wraps the frames in ThreadData and writes the ThreadsResult as
 * XML or JSON.
 */
package com.ralvalor.appserver.queries;

import com.thoughtworks.xstream.XStream;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;

import javax.servlet.ServletException;

import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.Response;

public class ThreadsQuery extends QueryHandler {
    public void handleQuery(Request request, Response response) throws IOException, ServletException {
        ThreadsResult result = new ThreadsResult();
        collectThreadInfo(result);
        writeXMLResponse(request, response, result);
    }

    protected void configureXStream(XStream xstream) {
        xstream.processAnnotations(ThreadsResult.class);
    }

    private void collectThreadInfo(ThreadsResult threadsResult) {
        ThreadMXBean tb = ManagementFactory.getThreadMXBean();
        long[] threadIds = tb.getAllThreadIds();

        for (long threadId : threadIds) {
            // Integer.MAX_VALUE asks for the whole stack with no depth limit.
            ThreadInfo info = tb.getThreadInfo(threadId, Integer.MAX_VALUE);
            // the thread may have ended since its id was read
            if (info == null) {
                continue;
            }
            // State is the enum name, such as RUNNABLE or TIMED_WAITING.
            ThreadData threadData = new ThreadData(info.getThreadName(), info.getThreadState().toString());
            for (StackTraceElement stackElement: info.getStackTrace()) {
                // Frames are added top of stack first; the line number is negative when it is
                // unknown.
                threadData.addStack(new StackData(stackElement.getClassName(),
                            stackElement.getMethodName(), stackElement.getFileName(),
                            stackElement.getLineNumber()));
            }
            threadsResult.add(threadData);
        }
    }
}
