/*
 * Class-level Jakarta constraint checked by UniqueUsernameValidator. Runtime retention lets the
 * engine find it by reflection, and ANNOTATION_TYPE allows composition into other constraints. The
 * default message applies unless the validator replaces it.
 */
package com.zenmetor.managed.api.model.form.constraint;

import com.zenmetor.managed.dto.validation.UniqueUsernameValidator;

import jakarta.validation.Constraint;
import jakarta.validation.Payload;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ ElementType.TYPE, ElementType.ANNOTATION_TYPE })
@Retention(RetentionPolicy.RUNTIME)
@Constraint(validatedBy = UniqueUsernameValidator.class)
@Documented
public @interface UniqueUsername {
    String message() default "Username is already in use";
    Class<?>[] groups() default {};
    Class<? extends Payload>[] payload() default {};
}
