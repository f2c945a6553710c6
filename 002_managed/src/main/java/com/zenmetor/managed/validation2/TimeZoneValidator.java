/*
 * Accepts a string only when it exactly equals the ID of a zone the injected TimeSource lists.
 */
package com.zenmetor.managed.validation2;

import com.zenmetor.managed.app.web.dto.validation.ValidIdentifier;
import com.zenmetor.managed.audit.TimeSource;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

public class TimeZoneValidator implements ConstraintValidator<ValidIdentifier, String> {

    private final TimeSource timeService;

    public TimeZoneValidator(TimeSource timeService) {
        this.timeService = timeService;
    }

    @Override
    public boolean isValid(String str, ConstraintValidatorContext context) {
        // Null input and an empty zone list both give false.
        return timeService
            .availableZones()
            .stream()
            .anyMatch(tz -> tz.getID().equals(str));
    }

}
