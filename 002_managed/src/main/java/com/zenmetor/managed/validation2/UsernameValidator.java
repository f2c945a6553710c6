/*
 * Rejects a form whose trimmed username the repository finds, with a violation on the username
 * property; a null username passes.
 */
package com.zenmetor.managed.validation2;

import com.zenmetor.managed.audit.ManagedRepository;
import com.zenmetor.managed.dto.UserForm;
import com.zenmetor.managed.validation.UserFormValidation;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

/**
 * A new username must not be in use as a username or an alias.
 */
public class UsernameValidator implements ConstraintValidator<UserFormValidation, UserForm> {

    private final ManagedRepository userService;

    public UsernameValidator(ManagedRepository userService) {
        this.userService = userService;
    }

    @Override
    public boolean isValid(UserForm form, ConstraintValidatorContext context) {
        context.disableDefaultConstraintViolation();
        // The same trimmed form is both looked up and shown in the message.
        if (form.username != null && userService.findUser(form.username.trim()) != null) {
            context.buildConstraintViolationWithTemplate(String.format("Username '%s' is already in use.", escapeMessageParameter(form.username.trim())))
                    .addPropertyNode("username").addConstraintViolation();
            return false;
        }
        return true;
    }

    private static String escapeMessageParameter(String value) {
        // Escapes the backslash first, then {, } and $, so the name is shown literally rather than
        // read as a message parameter or expression; for example a{b} becomes a\{b\}.
        return value.replace("\\", "\\\\").replace("{", "\\{").replace("}", "\\}").replace("$", "\\$");
    }
}
