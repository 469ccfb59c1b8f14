package com4j;

/**
 * Thrown when a binding lacks an annotation it needs.
 */
public class IllegalAnnotationException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public IllegalAnnotationException(String message) {
		super(message);
	}
}
