/*
 * Field-level constraint checked by PortValidator on the annotated field's value.
 */
package com.zenmetor.managed.validation;

import com.zenmetor.managed.validation2.PortValidator;

import jakarta.validation.Constraint;
import jakarta.validation.Payload;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ ElementType.FIELD, ElementType.ANNOTATION_TYPE })
@Retention(RetentionPolicy.RUNTIME)
@Constraint(validatedBy = PortValidator.class)
@Documented
public @interface ValidPort {
    // Fallback text reported on the field when the validator leaves the default violation in
    // place.
    String message() default "Port must be a valid number";
    Class<?>[] groups() default {};
    Class<? extends Payload>[] payload() default {};
}
