/*
 * A class-level Bean Validation constraint whose check is done by PhoneConstraintValidator. It can
 * also be used in composed annotations.
 */
package com.zenmetor.managed.app.web.dto.validation;

import com.zenmetor.managed.api.model.dto.validation.PhoneConstraintValidator;

import jakarta.validation.Constraint;
import jakarta.validation.Payload;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ ElementType.TYPE, ElementType.ANNOTATION_TYPE })
@Retention(RetentionPolicy.RUNTIME)
@Constraint(validatedBy = PhoneConstraintValidator.class)
@Documented
public @interface ValidPhoneSettings {
    String message() default "Invalid phone settings";
    // A use that names no groups puts this constraint in the Default group.
    Class<?>[] groups() default {};
    Class<? extends Payload>[] payload() default {};
}
