package com.ralvalor.jdbc;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedHashSet;
import java.util.Set;

class ProxyHelper {

	/**
	 * The interfaces a proxy of the given interface type implements: the type itself and all of
	 * its super-interfaces.
	 */
	static Class<?>[] getProxyInterfaceList(Class<?> type) {
		// Ordered and free of duplicates: the type comes first, and Proxy.newProxyInstance rejects
		// an interface listed twice.
		Set<Class<?>> interfaces = new LinkedHashSet<Class<?>>();
		addInterfaces(type, interfaces);
		return interfaces.toArray(new Class<?>[0]);
	}

	private static void addInterfaces(Class<?> type, Set<Class<?>> interfaces) {
		// add is false for an interface already seen, which stops shared super-interfaces from
		// being walked again.
		if (interfaces.add(type)) {
			for (Class<?> superType : type.getInterfaces()) {
				addInterfaces(superType, interfaces);
			}
		}
	}

	/**
	 * Calls the method on the proxied object; an exception it throws reaches the caller as it is,
	 * not wrapped.
	 */
	static Object invoke(Object target, Method method, Object[] args) throws Throwable {
		try {
			return method.invoke(target, args);
		} catch (InvocationTargetException e) {
			// Unwrapped so that callers see the exception the driver threw, such as its
			// SQLException.
			throw e.getTargetException();
		}
	}

}
