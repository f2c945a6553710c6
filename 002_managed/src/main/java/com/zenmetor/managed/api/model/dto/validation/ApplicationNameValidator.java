/*
 * Checks a submitted name form against the stored applications, treating the application given at
 * construction as the one being renamed. The trimmed name is looked up once, and a hit on a
 * different id yields a single violation on the name property. The default class-level violation
 * is always switched off first, so only the violation built here is reported.
 */
package com.zenmetor.managed.api.model.dto.validation;

import com.zenmetor.managed.audit.ManagedRepository;
import com.zenmetor.managed.dto.NameForm;
import com.zenmetor.managed.f.Application;
import com.zenmetor.managed.validation.NameFormValidation;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

/**
 * An application's new name must not be used by another application.
 */
public class ApplicationNameValidator implements ConstraintValidator<NameFormValidation, NameForm> {

    private final ManagedRepository store;
    private final Application application;

    public ApplicationNameValidator(ManagedRepository store, Application application) {
        this.store = store;
        this.application = application;
    }

    @Override
    public boolean isValid(NameForm form, ConstraintValidatorContext context) {
        context.disableDefaultConstraintViolation();
        // A null name passes and no lookup is made.
        if (form.name == null) {
            return true;
        }
        final Application existing = store.findApplicationByName(form.name.trim());
        // Matching ids mean the name is the application's own, so keeping an unchanged name is
        // allowed.
        if (existing != null && !existing.id.equals(application.id)) {
            context.buildConstraintViolationWithTemplate(String.format("Application name '%s' is already in use.", escapeMessageParameter(form.name.trim())))
                    .addPropertyNode("name").addConstraintViolation();
            return false;
        }
        return true;
    }

    /**
     * Backslashes are escaped first so the ones added before braces and dollar signs are not
     * doubled again; "a{b}" becomes "a\{b\}", which the message interpolation keeps as literal
     * text.
     */
    private static String escapeMessageParameter(String value) {
        return value.replace("\\", "\\\\").replace("{", "\\{").replace("}", "\\}").replace("$", "\\$");
    }
}
