/*
 * Class-level constraint checked by PolicyNameValidator. That validator disables the default
 * violation before any check, so its own violations replace this default message.
 */
package com.zenmetor.managed.app.api.dto.validation;

import com.zenmetor.managed.api.model.dto.validation.PolicyNameValidator;

import jakarta.validation.Constraint;
import jakarta.validation.Payload;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ ElementType.TYPE, ElementType.ANNOTATION_TYPE })
@Retention(RetentionPolicy.RUNTIME)
@Constraint(validatedBy = PolicyNameValidator.class)
@Documented
public @interface ValidPolicyUpdate {
    String message() default "Invalid policy";
    Class<?>[] groups() default {};
    Class<? extends Payload>[] payload() default {};
}
