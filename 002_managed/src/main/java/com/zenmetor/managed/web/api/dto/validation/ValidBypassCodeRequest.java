/*
 * A class-level constraint annotation: a type marked with it is checked by
 * BypassCodeConstraintValidator, and it has the standard message, groups and payload members.
 */
package com.zenmetor.managed.web.api.dto.validation;

import com.zenmetor.managed.validation2.BypassCodeConstraintValidator;

import jakarta.validation.Constraint;
import jakarta.validation.Payload;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * RUNTIME retention lets the validation provider find the annotation by reflection, and TYPE lets
 * it apply to whole objects.
 */
@Target({ ElementType.TYPE, ElementType.ANNOTATION_TYPE })
@Retention(RetentionPolicy.RUNTIME)
@Constraint(validatedBy = BypassCodeConstraintValidator.class)
@Documented
public @interface ValidBypassCodeRequest {
    String message() default "Invalid bypass code request";
    Class<?>[] groups() default {};
    Class<? extends Payload>[] payload() default {};
}
