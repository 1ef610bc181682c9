/*
 * Wraps a JDBC statement in a dynamic proxy that times each execute-family call and reports its
 * duration and failure flag to the shared stats object, while every other call passes straight
 * through to the wrapped statement. Connections obtained back through getConnection are wrapped in
 * a ConnectionProxy, so calls made through them report to the same stats object.
 */
package com.ralvalor.jdbc;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Logger;

class StatementProxy implements InvocationHandler {
	
	// Statements that /execute/ SQL
	private static Set<String> executeMethods = new HashSet<String>();
	static {
		executeMethods.add("execute");
		executeMethods.add("executeBatch");
		executeMethods.add("executeQuery");
		executeMethods.add("executeUpdate");
	}
	
	private static Set<String> getConnectionMethods = new HashSet<String>();
	static {
		getConnectionMethods.add("getConnection");
	}
	
	private static Logger log = Logger.getLogger(StatementProxy.class
			.getName());

	private Statement target;
	private DataSourceStats mbean;
	
	private StatementProxy(DataSourceStats mbean, Statement stmt) {
		this.target = stmt;
		this.mbean = mbean;
	}
	
	public static Object newInstance(DataSourceStats mbean, Statement stmt) {
		// The proxy is defined in the statement's own class loader and exposes the interface list
		// ProxyHelper builds from CallableStatement.
		return Proxy.newProxyInstance(stmt.getClass().getClassLoader(),
				ProxyHelper.getProxyInterfaceList(CallableStatement.class),
				new StatementProxy(mbean, stmt));
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args)
			throws Throwable {
		
		if (executeMethods.contains(method.getName())) {
			return processExecute(proxy, method, args);
		} else if (getConnectionMethods.contains(method.getName())) {
			Object result = ProxyHelper.invoke(target, method, args);
			if (result instanceof Connection) {
				return ConnectionProxy.newInstance(mbean, (Connection) result);
			} else {
				return result;
			}
		} else {
			return ProxyHelper.invoke(target, method, args);
		}
		
	}

	private Object processExecute(Object proxy, Method method, Object[] args) throws Throwable {
		long start = System.currentTimeMillis();
		boolean error = false;
		try {
			return ProxyHelper.invoke(target, method, args);
		} catch (Throwable th) {
			error = true;
			throw th;
		} finally {
			// Elapsed milliseconds are recorded for normal returns and thrown errors alike; error
			// is true only when the underlying call threw, and that throwable is rethrown
			// unchanged.
			long elapsed = System.currentTimeMillis() - start;
			this.mbean.statementExecuted(elapsed, error);
		}
	}

}
