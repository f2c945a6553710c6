/*
 * Field-level constraint whose check is done by LanguageTagValidator on the annotated field's
 * value.
 */
package com.zenmetor.managed.validation;

import com.zenmetor.managed.validation2.LanguageTagValidator;

import jakarta.validation.Constraint;
import jakarta.validation.Payload;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * FIELD and ANNOTATION_TYPE only, so it cannot be put on a class, a method or a type argument.
 */
@Target({ ElementType.FIELD, ElementType.ANNOTATION_TYPE })
@Retention(RetentionPolicy.RUNTIME)
@Constraint(validatedBy = LanguageTagValidator.class)
@Documented
public @interface ValidLanguageTag {
    String message() default "Invalid language tag";
    Class<?>[] groups() default {};
    Class<? extends Payload>[] payload() default {};
}
