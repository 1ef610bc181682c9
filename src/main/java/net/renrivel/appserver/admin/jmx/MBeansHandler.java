/*
 * Answers GET on the JMX root, bare or with a trailing slash, with an mbeans element. That element
 * holds one mbean element per bean name found in every MBeanServer the factory has registered.
 */
package net.renrivel.appserver.admin.jmx;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;

import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.Response;

/**
 * Lists the canonical names of the beans of every registered MBeanServer, sorted.
 */
public class MBeansHandler extends RestHandler {
    private static final Pattern PATTERN = Pattern.compile("/?");

    @Override
    public Pattern getPattern() {
        return PATTERN;
    }

    @Override
    public void doGet(Matcher matcher, Request request, Response response) throws Exception {
        // The TreeSet sorts the names and keeps a bean registered in two servers only once.
        Set<String> names = new TreeSet<String>();
        for (MBeanServer server : MBeanServerFactory.findMBeanServer(null)) {
            for (ObjectName name : server.queryNames(null, null)) {
                // Canonical names order the key properties lexically, so one bean always has one
                // spelling.
                names.add(name.getCanonicalName());
            }
        }
        writeXMLResponse(response, new MBeansResult(names));
    }

    @XStreamAlias("mbeans")
    static class MBeansResult {
        @XStreamImplicit(itemFieldName = "mbean")
        List<String> names;

        MBeansResult(Set<String> names) {
            this.names = new ArrayList<String>(names);
        }
    }
}
