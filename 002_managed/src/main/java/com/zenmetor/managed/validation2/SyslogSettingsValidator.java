/*
 * Checks a SyslogSettings object field by field and reports each failure as its own violation on
 * the named property, instead of one class-level message. The retention policy is always checked;
 * host, port, transport and facility are checked only when syslog is enabled.
 */
package com.zenmetor.managed.validation2;

import com.zenmetor.managed.app.web.dto.validation.ValidSyslogSettings;
import com.zenmetor.managed.dto.SyslogSettings;
import com.zenmetor.managed.f.Settings;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

import java.util.Arrays;

/**
 * The log settings must name a known retention policy and, with syslog on, a host, a port and a
 * known transport and facility (they are stored with valueOf).
 */
public class SyslogSettingsValidator implements ConstraintValidator<ValidSyslogSettings, SyslogSettings> {

    @Override
    public boolean isValid(SyslogSettings s, ConstraintValidatorContext context) {
        context.disableDefaultConstraintViolation();
        boolean valid = check(context, isName(Settings.LogRetentionPolicy.values(), s.retentionPolicy), "retentionPolicy", "Log retention policy is invalid");
        if (s.syslogEnabled) {
            // The &= keeps evaluating after a failure, so every bad field gets its own message,
            // not just the first one.
            valid &= check(context, s.syslogHost != null && !s.syslogHost.isBlank(), "syslogHost", "Syslog host is required");
            valid &= check(context, s.syslogPort >= 1 && s.syslogPort <= 65535, "syslogPort", "Port must be a valid number");
            valid &= check(context, isName(Settings.SyslogTransport.values(), s.syslogTransport), "syslogTransport", "Syslog transport is invalid");
            valid &= check(context, isName(Settings.SyslogFacility.values(), s.syslogFacility), "syslogFacility", "Syslog facility is invalid");
        }
        return valid;
    }

    /**
     * Matches the constant names exactly and case-sensitively, which is the form valueOf needs; a
     * null name matches nothing.
     */
    private static boolean isName(Enum<?>[] values, String name) {
        return Arrays.stream(values).anyMatch(v -> v.name().equals(name));
    }

    /**
     * Adds a violation only on failure and returns ok, so callers can fold the results together
     * with &=.
     */
    private static boolean check(ConstraintValidatorContext context, boolean ok, String field, String message) {
        if (!ok) {
            context.buildConstraintViolationWithTemplate(message).addPropertyNode(field).addConstraintViolation();
        }
        return ok;
    }
}
