/*
 * Declares a Bean Validation constraint, kept at runtime, that may annotate classes or other
 * annotations and whose check is done by EnrollmentPortalValidator.
 */
package com.zenmetor.managed.validation;

import com.zenmetor.managed.app.api.dto.validation.EnrollmentPortalValidator;

import jakarta.validation.Constraint;
import jakarta.validation.Payload;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ ElementType.TYPE, ElementType.ANNOTATION_TYPE })
@Retention(RetentionPolicy.RUNTIME)
@Constraint(validatedBy = EnrollmentPortalValidator.class)
@Documented
public @interface ValidLdapEnrollment {
    // Message template reported when the default constraint violation is used.
    String message() default "Invalid enrollment settings ldap";
    Class<?>[] groups() default {};
    Class<? extends Payload>[] payload() default {};
}
