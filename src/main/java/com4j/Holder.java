package com4j;

/**
 * Carries a by-reference argument: a handler reads and sets value.
 */
public final class Holder<T> {
	public T value;

	public Holder(T value) {
		this.value = value;
	}
}
