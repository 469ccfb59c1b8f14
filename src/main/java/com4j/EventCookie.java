package com4j;

/**
 * An event subscription; close() ends it.
 */
public interface EventCookie {
	void close();
}
