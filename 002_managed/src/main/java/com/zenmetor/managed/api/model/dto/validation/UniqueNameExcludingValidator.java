/*
 * Validates a group update form: the trimmed name must either be the group's current name or be
 * free among the stored user groups. A null name passes. The equality test comes first, so an
 * unchanged name costs no lookup. A conflict is reported on the name property with the default
 * violation disabled.
 */
package com.zenmetor.managed.api.model.dto.validation;

import com.zenmetor.managed.api.model.form.constraint.ValidGroupUpdate;
import com.zenmetor.managed.audit.ManagedRepository;
import com.zenmetor.managed.dto2.GroupUpdateForm;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

/**
 * The update twin of dto.validation.UniqueNameValidator: the group's own name passes.
 */
public class UniqueNameExcludingValidator implements ConstraintValidator<ValidGroupUpdate, GroupUpdateForm> {

    private final ManagedRepository databaseService;
    private final String currentName;

    public UniqueNameExcludingValidator(ManagedRepository databaseService, String currentName) {
        this.databaseService = databaseService;
        this.currentName = currentName;
    }

    @Override
    public boolean isValid(GroupUpdateForm form, ConstraintValidatorContext context) {
        context.disableDefaultConstraintViolation();
        if (form.name != null) {
            final String name = form.name.trim();
            // Example: with currentName "Sales", a submitted " Sales " trims to "Sales" and passes
            // without a lookup, while "sales" differs in case and is looked up.
            if (!name.equals(currentName) && databaseService.findUserGroupByName(name) != null) {
                context.buildConstraintViolationWithTemplate(String.format("Group name '%s' is already in use.", escapeTemplate(name)))
                        .addPropertyNode("name")
                        .addConstraintViolation();
                return false;
            }
        }
        return true;
    }

    /**
     * The order matters: backslashes are escaped first, so those added before braces and dollar
     * signs stay single.
     */
    private static String escapeTemplate(String value) {
        return value.replace("\\", "\\\\").replace("{", "\\{").replace("}", "\\}").replace("$", "\\$");
    }
}
