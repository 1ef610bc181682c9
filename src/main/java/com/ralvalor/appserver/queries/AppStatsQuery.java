/*
 * Serves a snapshot of JVM and Tomcat statistics as XML, JSON or a properties listing. A shared
 * Timer refreshes a fixed list of rate counters every minute from the request-processor MBean.
 * Each query reads the values left by the latest tick, together with heap, memory-pool, thread,
 * class-loading and session figures read at query time. Stats go into one AppStatsResult in the
 * order they are collected, and the showAll flag also adds every Long or Integer attribute of
 * every MBean in a second server.
 */
package com.ralvalor.appserver.queries;

import com.thoughtworks.xstream.XStream;

import java.io.IOException;
import java.lang.management.ClassLoadingMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryUsage;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.ReflectionException;
import javax.servlet.ServletException;

import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.Response;
import org.apache.catalina.mbeans.MBeanUtils;

public class AppStatsQuery extends QueryHandler {

    private int serverPort;
    private Timer timer;
    /**
     * Shared between the timer thread, which updates each counter, and query threads, which read
     * them; the list is filled only in the constructor.
     */
    private List<RateCounter> rateCounters = new ArrayList<RateCounter>();
    /**
     * Tomcat Manager MBean for the root context on host localhost, read for the session counts.
     */
    String MANAGER_MBEAN = "localEngine:host=localhost,path=/,type=Manager";
    String REQUEST_PROCESSOR;

    public AppStatsQuery(int serverPort, Timer timer) {
        this.serverPort = serverPort;
        this.timer = timer;
        // For port 8080 this yields localEngine:name=http-8080,type=GlobalRequestProcessor, the
        // MBean that all five counters read.
        REQUEST_PROCESSOR = String.format("localEngine:name=http-%d,type=GlobalRequestProcessor", serverPort);
        RateCounter requestCounter = new MBeanIntervalCounter("request.requestCount", REQUEST_PROCESSOR, "requestCount", getServer());
        rateCounters.add(requestCounter);
        rateCounters.add(new MBeanIntervalCounter("request.errorCount", REQUEST_PROCESSOR, "errorCount", getServer()));
        rateCounters.add(new MBeanIntervalCounter("request.bytesReceived", REQUEST_PROCESSOR, "bytesReceived", getServer()));
        rateCounters.add(new MBeanIntervalCounter("request.bytesSent", REQUEST_PROCESSOR, "bytesSent", getServer()));
        // Shares the requestCounter instance so it can divide its interval total by the same
        // interval's request count; it is added after that counter, so each tick updates the
        // request count first.
        rateCounters.add(new RequestProcessingTimeCounter("request.processingTime", REQUEST_PROCESSOR, "processingTime", getServer(), requestCounter));


        // First run comes after 60 seconds and then every 60 seconds, so queries before the first
        // tick report 0 for every rate counter; the first tick reports the whole running total,
        // since each counter starts from a previous total of 0.
        timer.schedule(new TimerTask() {

            public void run() {
                for (RateCounter counter : rateCounters) {
                    counter.updateValue();
                }
            }

        }, 60000, 60000);
    }

    public void handleQuery(Request request, Response response) throws IOException, ServletException {
        AppStatsResult result = new AppStatsResult();
        collectRateStats(result);
        collectMemoryStats(result);
        collectThreadStats(result);
        collectClassLoadingStats(result);
        collectTomcatStats(result, request);
        // Only the text true, in any letter case, turns this on; it adds one stat for each Long or
        // Integer attribute across all MBeans.
        String showAll = request.getParameter("showAll");
        if (showAll != null && showAll.equalsIgnoreCase("true")) {
            this.loadTomcatStats(MBeanUtils.createServer(), result);
        }
        String format = request.getParameter("format");
        // Only the exact text properties selects the plain listing; any other value, including
        // json, goes to writeXMLResponse, which reads format again to choose JSON or XML.
        if ("properties".equals(format)) {
            writePropertiesResponse(request, response, result);
        }
        else {
            writeXMLResponse(request, response, result);
        }
    }

    private void writePropertiesResponse(Request request, Response response, AppStatsResult result) throws IOException {
        response.setContentType("text/plain");
        Properties properties = new Properties();
        for (AppStat stat: result.stats) {
            // Properties is a hash table, so entries with the same name overwrite one another and
            // the written order does not follow collection order.
            properties.setProperty(stat.name, Double.toString(stat.value));
        }
        // store writes a timestamp comment line before the entries, in ISO 8859-1 with characters
        // outside it escaped.
        properties.store(response.getOutputStream(), "");
    }

    protected void configureXStream(XStream xstream) {
        // Registers the annotations of AppStatsResult so the root element is StatsResult with one
        // stat element per entry.
        xstream.processAnnotations(AppStatsResult.class);
    }

    private void collectRateStats(AppStatsResult stats) {
        for (RateCounter counter : rateCounters) {
            // Values are those set by the last timer tick, not read from the MBean now.
            stats.add(counter.getCounterName(), counter.getValue());
        }
    }

    private void collectThreadStats(AppStatsResult stats) {
        ThreadMXBean tb = ManagementFactory.getThreadMXBean();
        stats.add("threads.count", tb.getThreadCount());
        stats.add("threads.peakCount", tb.getPeakThreadCount());
        long[] threadIds = tb.getAllThreadIds();
        long cpuTime = 0;
        for (long threadId: threadIds) {
            // getThreadCpuTime returns nanoseconds, or -1 for a thread that has ended or when CPU
            // time measurement is off; each value is added to the sum as returned.
            cpuTime += tb.getThreadCpuTime(threadId);
        }
        // Integer division to milliseconds: 2,500,700,000 ns becomes 2500.
        stats.add("threads.cputime", cpuTime / 1000000);
    }

    private void collectClassLoadingStats(AppStatsResult stats) {
        ClassLoadingMXBean clb = ManagementFactory.getClassLoadingMXBean();
        stats.add("classes.loaded", clb.getLoadedClassCount());
    }

    private void collectMemoryStats(AppStatsResult stats) {
        MemoryUsage memoryUsage = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage();
        stats.add("memory.heap.committed", memoryUsage.getCommitted());
        // getMax is -1 when the JVM sets no limit.
        stats.add("memory.heap.max", memoryUsage.getMax());
        stats.add("memory.heap.used", memoryUsage.getUsed());

        memoryUsage = ManagementFactory.getMemoryMXBean().getNonHeapMemoryUsage();
        stats.add("memory.nonheap.committed", memoryUsage.getCommitted());
        stats.add("memory.nonheap.max", memoryUsage.getMax());
        stats.add("memory.nonheap.used", memoryUsage.getUsed());
        List<MemoryPoolMXBean> pools = ManagementFactory.getMemoryPoolMXBeans();
        for (MemoryPoolMXBean pool: pools) {
            MemoryUsage peak = pool.getPeakUsage();
            // A pool named Eden Space gives stats such as memory.eden_space.used and
            // memory.eden_space.peakCommitted.
            String name = pool.getName().replace(' ', '_').toLowerCase();
            String statNameBase = "memory." + name;
            MemoryUsage usage = pool.getUsage();
            stats.add(statNameBase + ".used", usage.getUsed());
            stats.add(statNameBase + ".committed", usage.getCommitted());

            stats.add(statNameBase + ".peakUsed", peak.getUsed());
            stats.add(statNameBase + ".peakCommitted", peak.getCommitted());
        }
    }

    private void collectThreadInfoStats(AppStatsResult stats) {
        ThreadMXBean tb = ManagementFactory.getThreadMXBean();
        long[] threadIds = tb.getAllThreadIds();


        long blockedThreads = 0;
        long waitingThreads = 0;

        for (long threadId: threadIds) {
            ThreadInfo info = tb.getThreadInfo(threadId);
            if (info.getThreadState() == Thread.State.BLOCKED) {
                blockedThreads++;
            }
            if (info.getThreadState() == Thread.State.TIMED_WAITING) {

                waitingThreads++;
            }
        }

        stats.add("threads.blocked", blockedThreads);
        stats.add("threads.waiting", waitingThreads);
    }

    private void collectTomcatStats(AppStatsResult stats, Request request) {
        MBeanServer server = getServer();
        // Each attribute is read in its own call, so a failed read drops only that stat and the
        // query goes on.
        addMBeanStat(stats, server, MANAGER_MBEAN, "activeSessions", "application.activeSessions");
        addMBeanStat(stats, server, MANAGER_MBEAN, "expiredSessions", "application.expiredSessions");
    }

    /**
     * Adds the stat only when the attribute is a Long or Integer. A null or other-typed value
     * leaves the stat out, and so does any of the caught JMX exceptions, after printing its trace;
     * other runtime exceptions reach the caller.
     */
    private void addMBeanStat(AppStatsResult stats, MBeanServer server, String objectName, String attribute, String statName) {
        try {
            ObjectName name  = new ObjectName(objectName);

            Object objectValue = server.getAttribute(name, attribute);
            if (objectValue != null) {
                if (objectValue instanceof Long) {
                    stats.add(statName, (Long) objectValue);
                }
                else if (objectValue instanceof Integer) {
                    stats.add(statName, (Integer) objectValue);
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
    }

    /**
     * Returns the first MBean server registered in this JVM, or creates and registers a new one
     * when none exists; a new server has none of the Tomcat MBeans, so counters reading it get 0.
     */
    private MBeanServer getServer() {
        MBeanServer mbserver = null;
        ArrayList mbservers =
                MBeanServerFactory.findMBeanServer(null);
        if (mbservers.size() > 0) {
            mbserver = (MBeanServer) mbservers.get(0);
        }
        if (mbserver == null) {
            mbserver = MBeanServerFactory.createMBeanServer();
        }
        return mbserver;
    }

    /**
     * Loads all object names currently available in the specified
     * <code>MBeanServer</code>, grouped by domain and then by their
     * type key ("none" when they have none).
     */
    protected Map preloadObjectNames(MBeanServer server) {
        Map objectNames = new TreeMap();
        try {
            // A null name and a null query match every registered MBean.
            Set names = server.queryNames(null, null);
            Iterator i = names.iterator();
            while (i.hasNext()) {
                ObjectName name = (ObjectName) i.next();
                String domain = name.getDomain();
                Map typeNames = null;
                if (objectNames.containsKey(domain)) {
                    typeNames = (Map) objectNames.get(domain);
                } else {
                    typeNames = new TreeMap();
                    objectNames.put(domain, typeNames);
                }
                // The lowercase type key wins over Type when both exist.
                String typeName = name.getKeyProperty("type");
                if (typeName == null) {
                    typeName = name.getKeyProperty("Type");
                }
                if (typeName == null) {
                    typeName = "none";
                }
                if (typeNames.containsKey(typeName)) {
                    List l = (List) typeNames.get(typeName);
                    l.add(name);
                } else {
                    List l = new ArrayList();
                    l.add(name);
                    typeNames.put(typeName, l);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return objectNames;
    }

    /**
     * Walks domains, then type names, in sorted key order, and then beans in queryNames order.
     * Each stat name joins the canonical object name and the attribute, so d:type=t with attribute
     * count gives d:type=t.count.
     */
    private void loadTomcatStats(MBeanServer server, AppStatsResult stats) {
        Map objectNames = preloadObjectNames(server);
        Iterator i = objectNames.keySet().iterator();
        while (i.hasNext()) {
            String key = (String) i.next();
            Map typeNames = (Map) objectNames.get(key);
            Iterator j = typeNames.keySet().iterator();
            while (j.hasNext()) {
                String typeName = (String) j.next();
                List beans = (List) typeNames.get(typeName);
                Iterator k = beans.iterator();
                while (k.hasNext()) {
                    try {
                        ObjectName on  = (ObjectName) k.next();
                        MBeanInfo info = server.getMBeanInfo(on);

                        MBeanAttributeInfo[] attributeArray = info.getAttributes();
                        for (int x = 0; x < attributeArray.length; x++) {
                            try {
                                String attributeName = attributeArray[x].getName();
                                Object objectValue = server.getAttribute(on, attributeName);
                                if (objectValue != null) {
                                    if (objectValue instanceof Long) {
                                        stats.add(on.getCanonicalName() + "." + attributeName, (Long) objectValue);
                                    }
                                    else if (objectValue instanceof Integer) {
                                        stats.add(on.getCanonicalName() + "." + attributeName, (Integer) objectValue);
                                    }
                                }
                            }
                            catch (Exception e) {
                                // unreadable attributes are skipped
                            }
                        }
                    }
                    catch (Exception e) {
                        // beans that cannot be inspected are skipped
                    }
                }
            }
        }
    }
}
