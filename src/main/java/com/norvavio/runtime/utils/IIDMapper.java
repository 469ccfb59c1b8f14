package com.norvavio.runtime.utils;

import com4j.Com4jObject;
import com4j.IID;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Maps an IID to the interface binding that carries it. Wrapper.create records each interface it
 * meets together with the Com4jObject interfaces its methods return or take, recursively.
 */
public class IIDMapper {

	private static final Map<String, Class<?>> classes = new ConcurrentHashMap<String, Class<?>>();
	private static final Set<Class<?>> visited = ConcurrentHashMap.newKeySet();

	/** The class with this IID, case ignored, or null. */
	public static Class<?> get(String iid) {
		return classes.get(iid.toUpperCase());
	}

	public static void register(Class<?> c) {
		if (!visited.add(c)) {
			return;
		}
		IID iid = c.getAnnotation(IID.class);
		if (iid != null) {
			classes.put(iid.value().toUpperCase(), c);
		}
		for (Method m : c.getMethods()) {
			registerIfBinding(m.getReturnType());
			for (Class<?> p : m.getParameterTypes()) {
				registerIfBinding(p);
			}
		}
	}

	private static void registerIfBinding(Class<?> c) {
		if (c.isInterface() && Com4jObject.class.isAssignableFrom(c)) {
			register(c);
		}
	}
}
