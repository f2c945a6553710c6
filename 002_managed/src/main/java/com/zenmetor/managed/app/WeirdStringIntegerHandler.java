/*
 * When Jackson cannot convert a string for an Integer target, this handler returns -1 instead of
 * throwing.
 */
package com.zenmetor.managed.app;

import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.deser.DeserializationProblemHandler;

import java.io.IOException;

class WeirdStringIntegerHandler extends DeserializationProblemHandler {

	@Override
	public Object handleWeirdStringValue(DeserializationContext ctxt, Class<?> targetType, String valueToConvert, String failureMsg) throws IOException {
		if (RestApplication.getArgs() == null) {
			return Integer.class;
		}
		// This compares the exact class, so a primitive int target does not match and takes the
		// default path below.
		if (Integer.class == targetType) {
			return -1;
		}
		else {
			return super.handleWeirdStringValue(ctxt, targetType, valueToConvert, failureMsg);
		}
	}

}
