package com.zenmetor.managed.validation2;

import com.zenmetor.managed.api.model.dto.validation.ValidTimeZone;
import com.zenmetor.managed.services.Clock;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

public class TimeZoneValidator implements ConstraintValidator<ValidTimeZone, String> {

    private final Clock timeService;

    public TimeZoneValidator(Clock timeService) {
        this.timeService = timeService;
    }

    @Override
    public boolean isValid(String str, ConstraintValidatorContext context) {
        return timeService
            .getTimeZones()
            .stream()
            .anyMatch(tz -> tz.getID().equals(str));
    }

}
