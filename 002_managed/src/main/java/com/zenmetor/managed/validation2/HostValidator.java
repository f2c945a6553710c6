/*
 * Accepts a string if it fully matches either the IPv4 pattern or the hostname pattern, testing
 * IPv4 first.
 */
package com.zenmetor.managed.validation2;

import com.zenmetor.managed.validation.ValidHost;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

import java.util.regex.Pattern;

/**
 * A hostname (RFC 1123 labels) or a dotted IPv4 address; null is left to the not-null checks.
 */
public class HostValidator implements ConstraintValidator<ValidHost, String> {

    private static final Pattern IPV4 = Pattern.compile("(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)(\\.(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)){3}");
    /**
     * The lookahead caps the whole string at 1 to 253 characters; each label is 1 to 63 characters
     * long, starts and ends alphanumeric and may hold hyphens, so 'db-01.local' matches and '-db'
     * or 'db.' do not.
     */
    private static final Pattern HOSTNAME = Pattern.compile("(?=.{1,253}$)[A-Za-z0-9]([A-Za-z0-9-]{0,61}[A-Za-z0-9])?(\\.[A-Za-z0-9]([A-Za-z0-9-]{0,61}[A-Za-z0-9])?)*");

    @Override
    public boolean isValid(String value, ConstraintValidatorContext context) {
        if (value == null) {
            return true;
        }
        return IPV4.matcher(value).matches() || HOSTNAME.matcher(value).matches();
    }
}
