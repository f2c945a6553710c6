/*
 * Accepts a null name but rejects a name made only of whitespace, such as "  ", with one violation
 * on the name property. The default violation is disabled only on that failing path, so a passing
 * call leaves the context untouched.
 */
package com.zenmetor.managed.app.api.dto.validation;

import com.zenmetor.managed.app.web.dto.validation.ValidBrandingSettings;
import com.zenmetor.managed.dto.BrandingSettings;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

/**
 * The organization name is stored trimmed, so it must not be blank after trimming.
 */
public class OrganizationValidator implements ConstraintValidator<ValidBrandingSettings, BrandingSettings> {

    public OrganizationValidator() {
    }

    @Override
    public boolean isValid(BrandingSettings settings, ConstraintValidatorContext context) {
        if (settings.name != null && settings.name.trim().isEmpty()) {
            context.disableDefaultConstraintViolation();
            context.buildConstraintViolationWithTemplate("Name is required").addPropertyNode("name").addConstraintViolation();
            return false;
        }
        return true;
    }
}
