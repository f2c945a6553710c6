package com.zenmetor.managed.server.rest.config;

import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.deser.DeserializationProblemHandler;

import java.io.IOException;

/**
 * Handles deserialization where a JSON string cannot be converted to an expected
 * Integer by using -1 instead.
 */
class WeirdStringHandler extends DeserializationProblemHandler {

    @Override
    public Object handleWeirdStringValue(DeserializationContext ctx, Class<?> targetType, String valueToConvert,
        String failureMsg) throws IOException {

        if (Integer.class == targetType) {
            return -1;
        }

        return super.handleWeirdStringValue(ctx, targetType, valueToConvert, failureMsg);
    }

}
