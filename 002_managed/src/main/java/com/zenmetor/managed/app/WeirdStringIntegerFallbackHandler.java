/*
 * Lets Jackson deserialize a string it cannot parse into an Integer target as -1 instead of
 * failing.
 */
package com.zenmetor.managed.app;

import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.deser.DeserializationProblemHandler;

import java.io.IOException;

class WeirdStringIntegerFallbackHandler extends DeserializationProblemHandler {

	@Override
	public Object handleWeirdStringValue(DeserializationContext ctxt, Class<?> targetType, String valueToConvert, String failureMsg) throws IOException {
		if (RestApplication.getArgs() == null) {
			return Integer.class;
		}
		if (Integer.class == targetType) {
			return -1;
		}
		else {
			// The base implementation returns NOT_HANDLED, so non-Integer targets still end in
			// Jackson's usual error.
			return super.handleWeirdStringValue(ctxt, targetType, valueToConvert, failureMsg);
		}
	}

}
