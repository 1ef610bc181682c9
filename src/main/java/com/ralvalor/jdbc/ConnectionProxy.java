/*
 * Every call on the proxied connection goes to the wrapped one through ProxyHelper.invoke. The
 * results of createStatement, prepareStatement and prepareCall are wrapped in a StatementProxy
 * that shares this handler's DataSourceStats. So the counting happens in the statements, not the
 * connection. The proxy is defined in the wrapped connection's class loader.
 */
package com.ralvalor.jdbc;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Set;

/**
 * Wraps a connection so that the statements it creates count against the database's
 * DataSourceStats.
 */
class ConnectionProxy implements InvocationHandler {

	/**
	 * Matched by name alone, so every overload of these three methods is wrapped.
	 */
	private static Set<String> statementMethods = new HashSet<String>();
	static {
		statementMethods.add("createStatement");
		statementMethods.add("prepareStatement");
		statementMethods.add("prepareCall");
	}

	private Connection target;
	private DataSourceStats mbean;

	private ConnectionProxy(DataSourceStats mbean, Connection conn) {
		this.target = conn;
		this.mbean = mbean;
	}

	public static Connection newInstance(DataSourceStats mbean, Connection conn) {
		return (Connection) Proxy.newProxyInstance(conn.getClass().getClassLoader(),
				ProxyHelper.getProxyInterfaceList(Connection.class),
				new ConnectionProxy(mbean, conn));
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args)
			throws Throwable {
		// If the target throws, the exception passes through and nothing is wrapped.
		Object result = ProxyHelper.invoke(target, method, args);
		if (statementMethods.contains(method.getName())) {
			return StatementProxy.newInstance(mbean, (Statement) result);
		}
		return result;
	}

}
