/*
 * Type-level constraint bound to SmtpConfigValidator; it is distinct from ValidSmtpSettings, which
 * uses SmtpSettingsValidator.
 */
package com.zenmetor.managed.validation;

import com.zenmetor.managed.validation2.SmtpConfigValidator;

import jakarta.validation.Constraint;
import jakarta.validation.Payload;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ ElementType.TYPE, ElementType.ANNOTATION_TYPE })
@Retention(RetentionPolicy.RUNTIME)
@Constraint(validatedBy = SmtpConfigValidator.class)
@Documented
public @interface ValidSmtpConfig {
    // Default violation for the whole object, used unless the validator replaces it.
    String message() default "Invalid SMTP configuration";
    Class<?>[] groups() default {};
    Class<? extends Payload>[] payload() default {};
}
