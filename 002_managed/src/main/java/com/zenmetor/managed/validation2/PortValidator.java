/*
 * Accepts a null port as valid, leaving presence to other constraints, and otherwise requires 1 to
 * 65535 inclusive, so 0 and 65536 both fail.
 */
package com.zenmetor.managed.validation2;

import com.zenmetor.managed.validation.ValidPort;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

/**
 * A TCP/UDP port 1..65535; an absent primitive port arrives as 0 and fails.
 */
public class PortValidator implements ConstraintValidator<ValidPort, Integer> {

    @Override
    public boolean isValid(Integer value, ConstraintValidatorContext context) {
        return value == null || (value >= 1 && value <= 65535);
    }
}
