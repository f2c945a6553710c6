/*
 * Class-level check that looks up the trimmed group name in the repository and, on a hit, adds a
 * violation on the name field that quotes the name; a null name passes without a lookup.
 */
package com.zenmetor.managed.validation2;

import com.zenmetor.managed.audit.ManagedRepository;
import com.zenmetor.managed.dto.GroupForm;
import com.zenmetor.managed.validation.GroupFormValidation;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

/**
 * A new user group's name must not be in use yet.
 */
public class ExistingUserValidator implements ConstraintValidator<GroupFormValidation, GroupForm> {

    private final ManagedRepository databaseService;

    public ExistingUserValidator(ManagedRepository databaseService) {
        this.databaseService = databaseService;
    }

    @Override
    public boolean isValid(GroupForm form, ConstraintValidatorContext context) {
        context.disableDefaultConstraintViolation();
        // Trimming comes before the lookup, so ' Admins ' is looked up as 'Admins', and the same
        // trimmed text is quoted in the message.
        if (form.name != null && databaseService.findUserGroupByName(form.name.trim()) != null) {
            context.buildConstraintViolationWithTemplate(String.format("Group name '%s' is already in use.", escapeMessageParameter(form.name.trim())))
                    .addPropertyNode("name").addConstraintViolation();
            return false;
        }
        return true;
    }

    /**
     * Backslashes are escaped first, then braces and dollar signs, so the user's text is shown
     * literally instead of being read as interpolation expressions; 'a{b}' becomes 'a\{b\}'. Doing
     * backslashes first keeps the escapes added later from being doubled.
     */
    private static String escapeMessageParameter(String value) {
        return value.replace("\\", "\\\\").replace("{", "\\{").replace("}", "\\}").replace("$", "\\$");
    }
}
