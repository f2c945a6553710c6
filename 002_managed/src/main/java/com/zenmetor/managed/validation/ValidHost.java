/*
 * Constraint that applies HostValidator to a String: null passes, and any other value must fully
 * match the IPv4 pattern or the hostname pattern.
 */
package com.zenmetor.managed.validation;

import com.zenmetor.managed.validation2.HostValidator;

import jakarta.validation.Constraint;
import jakarta.validation.Payload;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ ElementType.FIELD, ElementType.TYPE_USE, ElementType.ANNOTATION_TYPE })
@Retention(RetentionPolicy.RUNTIME)
@Constraint(validatedBy = HostValidator.class)
@Documented
public @interface ValidHost {
    String message() default "Host must be a valid hostname or IPv4 address";
    Class<?>[] groups() default {};
    Class<? extends Payload>[] payload() default {};
}
