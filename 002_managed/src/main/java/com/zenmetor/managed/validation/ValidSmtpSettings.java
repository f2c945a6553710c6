/*
 * Type-level constraint checked by SmtpSettingsValidator over the whole annotated object.
 */
package com.zenmetor.managed.validation;

import com.zenmetor.managed.validation2.SmtpSettingsValidator;

import jakarta.validation.Constraint;
import jakarta.validation.Payload;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ ElementType.TYPE, ElementType.ANNOTATION_TYPE })
@Retention(RetentionPolicy.RUNTIME)
@Constraint(validatedBy = SmtpSettingsValidator.class)
@Documented
public @interface ValidSmtpSettings {
    // Fallback message reported at class level when the validator keeps the default violation.
    String message() default "Invalid SMTP settings";
    Class<?>[] groups() default {};
    Class<? extends Payload>[] payload() default {};
}
