/*
 * Checks a bypass code request at class level and reports each failed field as its own violation,
 * so a request with both a zero use count and no expiry gets two messages.
 */
package com.zenmetor.managed.validation2;

import com.zenmetor.managed.dto.BypassCodeRequest;
import com.zenmetor.managed.web.api.dto.validation.ValidBypassCodeRequest;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

public class BypassCodeConstraintValidator implements ConstraintValidator<ValidBypassCodeRequest, BypassCodeRequest> {

    @Override
    public boolean isValid(BypassCodeRequest request, ConstraintValidatorContext context) {
        // Suppresses the annotation's default message, so only the field-specific violations below
        // are reported.
        context.disableDefaultConstraintViolation();
        // A flag is used instead of an early return, so both checks always run.
        boolean valid = true;
        // Zero or negative fails; 1 is the smallest accepted count.
        if (request.usesAllowed < 1) {
            context.buildConstraintViolationWithTemplate("Uses allowed must be at least 1.")
                    .addPropertyNode("usesAllowed").addConstraintViolation();
            valid = false;
        }
        if (request.expirationTime == null || request.expirationTime.isBlank()) {
            context.buildConstraintViolationWithTemplate("Expiration time is required.")
                    .addPropertyNode("expirationTime").addConstraintViolation();
            valid = false;
        }
        return valid;
    }
}
