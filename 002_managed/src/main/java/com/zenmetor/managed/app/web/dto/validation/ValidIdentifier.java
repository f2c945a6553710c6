/*
 * A field-level Bean Validation constraint checked by TimeZoneValidator. It can also be used
 * inside composed annotations.
 */
package com.zenmetor.managed.app.web.dto.validation;

import com.zenmetor.managed.validation2.TimeZoneValidator;

import jakarta.validation.Constraint;
import jakarta.validation.Payload;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ ElementType.FIELD, ElementType.ANNOTATION_TYPE })
@Retention(RetentionPolicy.RUNTIME)
@Constraint(validatedBy = TimeZoneValidator.class)
@Documented
public @interface ValidIdentifier {
    String message() default "Invalid time zone";
    // Empty by default, which puts the constraint in the Default group.
    Class<?>[] groups() default {};
    Class<? extends Payload>[] payload() default {};
}
