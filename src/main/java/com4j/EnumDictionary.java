package com4j;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Looks up the constant of a ComEnum by its COM value. One dictionary is built per enum class.
 */
public final class EnumDictionary<T extends Enum<T> & ComEnum> {

	private static final Map<Class<?>, EnumDictionary<?>> dictionaries = new ConcurrentHashMap<Class<?>, EnumDictionary<?>>();

	private final Map<Integer, T> constants = new HashMap<Integer, T>();

	private EnumDictionary(Class<T> c) {
		for (T t : c.getEnumConstants()) {
			constants.put(t.comEnumValue(), t);
		}
	}

	@SuppressWarnings("unchecked")
	public static <T extends Enum<T> & ComEnum> EnumDictionary<T> get(Class<T> c) {
		return (EnumDictionary<T>) dictionaries.computeIfAbsent(c, k -> new EnumDictionary<T>(c));
	}

	public T constant(int value) {
		T t = constants.get(value);
		if (t == null) {
			throw new IllegalArgumentException("no constant with value " + value);
		}
		return t;
	}
}
