/*
 * Field-level Jakarta constraint checked by OptionalFormatValidator; it may also be placed on
 * other constraint annotations to compose them. Message, groups and payload are the members every
 * constraint annotation must declare.
 */
package com.zenmetor.managed.api.model.dto.validation;

import com.zenmetor.managed.validation2.OptionalFormatValidator;

import jakarta.validation.Constraint;
import jakarta.validation.Payload;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ ElementType.FIELD, ElementType.ANNOTATION_TYPE })
@Retention(RetentionPolicy.RUNTIME)
@Constraint(validatedBy = OptionalFormatValidator.class)
@Documented
public @interface ValidOptionalFormat {
    String message() default "Invalid format";
    Class<?>[] groups() default {};
    Class<? extends Payload>[] payload() default {};
}
