/*
 * Class-level Jakarta constraint checked by UniqueNameValidator. Runtime retention lets the
 * validation engine find it by reflection, and ANNOTATION_TYPE lets other constraints compose it.
 * The default message applies unless the validator replaces it.
 */
package com.zenmetor.managed.api.model.form.constraint;

import com.zenmetor.managed.dto.validation.UniqueNameValidator;

import jakarta.validation.Constraint;
import jakarta.validation.Payload;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ ElementType.TYPE, ElementType.ANNOTATION_TYPE })
@Retention(RetentionPolicy.RUNTIME)
@Constraint(validatedBy = UniqueNameValidator.class)
@Documented
public @interface UniqueName {
    String message() default "Name is already in use";
    Class<?>[] groups() default {};
    Class<? extends Payload>[] payload() default {};
}
