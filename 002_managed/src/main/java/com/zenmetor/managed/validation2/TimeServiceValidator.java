/*
 * Adapts the time-service constraint to a policy DTO by handing the check to a TimeWindowValidator
 * built around the injected time source.
 */
package com.zenmetor.managed.validation2;

import com.zenmetor.managed.dto.PolicyValidationDto;
import com.zenmetor.managed.validation.TimeServiceValid;
import com.zenmetor.managed.audit.TimeSource;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

public class TimeServiceValidator implements ConstraintValidator<TimeServiceValid, PolicyValidationDto> {
    private final TimeSource timeService;

    public TimeServiceValidator(TimeSource timeService) {
        this.timeService = timeService;
    }

    @Override
    public boolean isValid(PolicyValidationDto timeServicePolicyDto, ConstraintValidatorContext context) {
        // Turning off the default violation first means only violations added by the delegate are
        // reported. A new delegate is created on each call.
        context.disableDefaultConstraintViolation();
        return new TimeWindowValidator(timeService).isValid(timeServicePolicyDto, context);
    }
}
