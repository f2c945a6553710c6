/*
 * Exposes a single static boolean through isSet; the boolean is false until assigned.
 */
package com.zenmetor.managed.api.model.support;

/**
 * Process-wide flag read by the group resource.
 */
public class StateFlags {

	private static boolean set;

	public static boolean isSet() {
		return set;
	}

}
