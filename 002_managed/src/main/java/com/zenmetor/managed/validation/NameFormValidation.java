/*
 * Type-level constraint checked by ApplicationNameValidator, which is imported from the API model
 * package rather than from validation2.
 */
package com.zenmetor.managed.validation;

import com.zenmetor.managed.api.model.dto.validation.ApplicationNameValidator;

import jakarta.validation.Constraint;
import jakarta.validation.Payload;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ ElementType.TYPE, ElementType.ANNOTATION_TYPE })
@Retention(RetentionPolicy.RUNTIME)
@Constraint(validatedBy = ApplicationNameValidator.class)
@Documented
public @interface NameFormValidation {
    // Fallback message for the whole object, reported when the validator does not replace it.
    String message() default "Invalid application name";
    Class<?>[] groups() default {};
    Class<? extends Payload>[] payload() default {};
}
