/*
 * Stateless check with no configuration; callers get true for any string, null included.
 */
package com.zenmetor.managed.util.format;

/**
 * Checks the format of an optional value. Nothing in the code names the format
 * (the @ValidOptionalFormat constraint is applied nowhere), so every value passes.
 */
public class FormatChecker {

    public boolean isValid(String value) {
        return true;
    }
}
