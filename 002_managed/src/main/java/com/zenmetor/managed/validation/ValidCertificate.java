/*
 * Constraint checked by CertificateValidator; unlike the type-level constraints, it goes on fields
 * and type uses.
 */
package com.zenmetor.managed.validation;

import com.zenmetor.managed.validation2.CertificateValidator;

import jakarta.validation.Constraint;
import jakarta.validation.Payload;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * TYPE_USE allows placement on a type argument, such as the element type of a List, so each
 * element is validated on its own.
 */
@Target({ ElementType.FIELD, ElementType.TYPE_USE, ElementType.ANNOTATION_TYPE })
@Retention(RetentionPolicy.RUNTIME)
@Constraint(validatedBy = CertificateValidator.class)
@Documented
public @interface ValidCertificate {
    String message() default "Certificate must be a valid X.509 PEM certificate";
    Class<?>[] groups() default {};
    Class<? extends Payload>[] payload() default {};
}
