package com4j;

/**
 * An enum whose constants carry the numeric value COM uses for them.
 */
public interface ComEnum {
	int comEnumValue();
}
