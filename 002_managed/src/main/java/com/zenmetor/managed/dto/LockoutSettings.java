/*
 * Copies the account lockout limits, a failed attempt count and a timeout in minutes, from
 * Settings into a form that the class-level lockout rule checks.
 */
package com.zenmetor.managed.dto;

import com.zenmetor.managed.app.web.dto.validation.ValidLockoutSettings;
import com.zenmetor.managed.f.Settings;

@ValidLockoutSettings
public class LockoutSettings implements Form {
    public int maxFailedLoginAttempts;
    public int failedLoginAttemptsTimeoutMinutes;

    public static LockoutSettings fromSettings(final Settings settings) {
        final LockoutSettings dto = new LockoutSettings();
        dto.maxFailedLoginAttempts = settings.maxFailedLoginAttempts;
        dto.failedLoginAttemptsTimeoutMinutes = settings.failedLoginAttemptsTimeoutMinutes;
        return dto;
    }
}
