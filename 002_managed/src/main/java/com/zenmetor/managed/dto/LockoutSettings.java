package com.zenmetor.managed.dto;

import com.zenmetor.managed.app.web.dto.validation.ValidLockoutSettings;

/**
 * Validated as a pair by the class check. Absent ints deserialize as 0.
 */
@ValidLockoutSettings
public class LockoutSettings implements Form {
    public int maxFailedLoginAttempts;
    public int failedLoginAttemptsTimeoutMinutes;
}
