package com.zenmetor.managed.validation2;

import com.zenmetor.managed.dto.PolicyValidationDto;
import com.zenmetor.managed.validation.TimeServiceValid;
import com.zenmetor.managed.service.Clock;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

public class TimeServiceValidator implements ConstraintValidator<TimeServiceValid, PolicyValidationDto> {
    private final Clock timeService;

    public TimeServiceValidator(Clock timeService) {
        this.timeService = timeService;
    }

    @Override
    public boolean isValid(PolicyValidationDto timeServicePolicyDto, ConstraintValidatorContext context) {
        context.disableDefaultConstraintViolation();
        return new TimeWindowValidator(timeService).isValid(timeServicePolicyDto, context);
    }
}
