/*
 * Validates an uploaded licence in a fixed order: the bytes are present, they parse through
 * StateCodec, the licence is not expired by TimeSource's clock, and the repository's user and
 * hardware token counts are within getRetryCount and getTimeout. The first failure ends the check
 * with a single violation on licenseFileBytes. The parsed licence is kept in a public field for
 * the caller to read after validation.
 */
package com.zenmetor.managed.validation2;

import com.zenmetor.managed.audit.InvalidLicenseException;
import com.zenmetor.managed.audit.ManagedRepository;
import com.zenmetor.managed.audit.ManagedState;
import com.zenmetor.managed.audit.StateCodec;
import com.zenmetor.managed.audit.TimeSource;
import com.zenmetor.managed.dto.LicenseUpload;
import com.zenmetor.managed.web.api.dto.validation.ValidLicenseUpload;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

/**
 * The uploaded licence must be present and parse, and pass the checks of otp.LicenseChecker:
 * not expired, and covering the existing users and hardware tokens.
 */
public class LicenseConstraintValidator implements ConstraintValidator<ValidLicenseUpload, LicenseUpload> {

    private final ManagedRepository databaseService;
    private final TimeSource timeService;
    private final StateCodec licenseService;

    /**
     * The licence parsed by the last {@link #isValid} call.
     */
    public ManagedState license;

    public LicenseConstraintValidator(ManagedRepository databaseService, TimeSource timeService, StateCodec licenseService) {
        this.databaseService = databaseService;
        this.timeService = timeService;
        this.licenseService = licenseService;
    }

    @Override
    public boolean isValid(LicenseUpload upload, ConstraintValidatorContext context) {
        context.disableDefaultConstraintViolation();
        // Cleared first, so a licence from an earlier call never survives a missing or unparseable
        // upload; after a successful parse it stays set even if a later check fails.
        license = null;
        // Null and zero-length bytes both fail here, before any parsing.
        if (upload.licenseFileBytes == null || upload.licenseFileBytes.length == 0) {
            return addViolation(context, "License file is required.");
        }
        try {
            license = licenseService.parseState(upload.licenseFileBytes);
        } catch (InvalidLicenseException e) {
            return addViolation(context, "License file is invalid.");
        }
        // isAfter is strict, so a licence is still accepted at its exact expiry instant.
        if (timeService.now().isAfter(license.getExpiry())) {
            return addViolation(context, "License is expired.");
        }
        // Equal counts pass: 10 users against a retry count of 10 is accepted, and 11 is rejected.
        if (databaseService.countUsers() > license.getRetryCount()) {
            return addViolation(context, "License does not cover the existing users.");
        }
        // The same rule applies to hardware tokens: the count may equal getTimeout but not exceed
        // it.
        if (databaseService.countHardwareTokens() > license.getTimeout()) {
            return addViolation(context, "License does not cover the existing hardware tokens.");
        }
        return true;
    }

    /**
     * Always returns false, so each failing branch can return its result directly.
     */
    private static boolean addViolation(ConstraintValidatorContext context, String message) {
        context.buildConstraintViolationWithTemplate(message).addPropertyNode("licenseFileBytes").addConstraintViolation();
        return false;
    }
}
