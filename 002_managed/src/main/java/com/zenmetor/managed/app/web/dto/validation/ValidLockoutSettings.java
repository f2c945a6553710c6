/*
 * A class-level Bean Validation constraint whose check LockoutPolicyValidator performs. It is also
 * composable into other annotations.
 */
package com.zenmetor.managed.app.web.dto.validation;

import com.zenmetor.managed.validation2.LockoutPolicyValidator;

import jakarta.validation.Constraint;
import jakarta.validation.Payload;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ ElementType.TYPE, ElementType.ANNOTATION_TYPE })
@Retention(RetentionPolicy.RUNTIME)
@Constraint(validatedBy = LockoutPolicyValidator.class)
@Documented
public @interface ValidLockoutSettings {
    String message() default "Invalid login controls";
    // With no groups set, only validation of the Default group runs it.
    Class<?>[] groups() default {};
    Class<? extends Payload>[] payload() default {};
}
