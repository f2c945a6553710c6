/*
 * Validates a policy update in two stages that share one context. The first stage is a name check
 * against the stored policies. The second is the time-window check of a TimeWindowValidator built
 * on the injected time source. The first failing stage returns false, so a bad name hides
 * time-window problems in that pass.
 */
package com.zenmetor.managed.api.model.dto.validation;

import com.zenmetor.managed.app.api.dto.validation.ValidPolicyUpdate;
import com.zenmetor.managed.audit.ManagedRepository;
import com.zenmetor.managed.audit.TimeSource;
import com.zenmetor.managed.dto.PolicyUpdateDto;
import com.zenmetor.managed.validation2.TimeWindowValidator;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

/**
 * The update twin of validation2.UniqueUsernameValidator2: the name must not be used by another
 * policy (the policy's own name passes), then the shared policy-settings check runs.
 */
public class PolicyNameValidator implements ConstraintValidator<ValidPolicyUpdate, PolicyUpdateDto> {

    private final ManagedRepository databaseService;
    private final TimeSource timeService;
    private final String currentName;

    public PolicyNameValidator(ManagedRepository databaseService, TimeSource timeService, String currentName) {
        this.databaseService = databaseService;
        this.timeService = timeService;
        this.currentName = currentName;
    }

    @Override
    public boolean isValid(PolicyUpdateDto dto, ConstraintValidatorContext context) {
        context.disableDefaultConstraintViolation();
        // Unlike the group and application validators, a null name fails here with its own message
        // on the name property.
        if (dto.name == null) {
            context.buildConstraintViolationWithTemplate("Policy name is required.").addPropertyNode("name").addConstraintViolation();
            return false;
        }
        final String name = dto.name.trim();
        // The lookup runs even when the name is unchanged. Only the submitted value is trimmed,
        // and the comparison with currentName is exact and case-sensitive.
        if (databaseService.findPolicyByName(name) != null && !name.equals(currentName)) {
            context.buildConstraintViolationWithTemplate(String.format("Policy name '%s' is already in use.", escapeMessageParameter(name)))
                    .addPropertyNode("name").addConstraintViolation();
            return false;
        }
        // A new TimeWindowValidator is built on each call and reuses this context, whose default
        // violation is already disabled.
        return new TimeWindowValidator(timeService).isValid(dto, context);
    }

    /**
     * Backslashes are escaped before braces and dollar signs, so user text stays literal in the
     * message template without doubled escapes.
     */
    private static String escapeMessageParameter(String value) {
        return value.replace("\\", "\\\\").replace("{", "\\{").replace("}", "\\}").replace("$", "\\$");
    }
}
