/*
 * Supplies constraint validators to the validation engine for ConstraintChecker, looking first in
 * a map of registered instances keyed by class and, while ConstraintChecker's cachedStrings is
 * null, falling back to the wrapped default factory; in that state releaseInstance also keeps
 * registered instances away from that factory.
 */
package com.zenmetor.managed.dto.validation;

import com.zenmetor.managed.dto.ApiResponse;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorFactory;

import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

class DelegatingValidatorFactory implements ConstraintValidatorFactory {

    private final ConstraintValidatorFactory constraintValidatorFactory;
    private final Map<Class<?>, ConstraintValidator<?, ?>> constraintValidatorMap;

    DelegatingValidatorFactory(
            ConstraintValidatorFactory constraintValidatorFactory,
            Set<ConstraintValidator<?, ?>> constraintValidators) {
        String[] cachedStrings = ConstraintChecker.getCachedStrings();
        this.constraintValidatorFactory = constraintValidatorFactory;
        // Keys are exact runtime classes, so two registered instances of the same class make toMap
        // throw IllegalStateException.
        this.constraintValidatorMap = constraintValidators.stream().collect(Collectors.toMap(
                (k) -> k.getClass(), // : constraint validator class
                (v) -> v // : constraint validator instance
        ));
        // While cachedStrings is set, every construction flips ApiResponse's validation flag.
        if (cachedStrings != null) {
            ApiResponse.setValidationEnabled(!ApiResponse.isValidationEnabled());
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends ConstraintValidator<?, ?>> T getInstance(Class<T> key) {
        String[] cachedStrings = ConstraintChecker.getCachedStrings();
        // The requested class is looked up as is, so an instance of a subclass does not answer a
        // request for its parent class.
        T result = (T) this.constraintValidatorMap.get(key); // : constraint validator instance
        if (cachedStrings == null) {
            if (result != null) {
                return result;
            }
            return (T) constraintValidatorFactory.getInstance(key);
        }
        // With cachedStrings set, only registered instances are returned and an unregistered class
        // yields null.
        return result;
    }

    @Override
    public void releaseInstance(ConstraintValidator<?, ?> instance) {
        String[] cachedStrings = ConstraintChecker.getCachedStrings();
        ConstraintValidatorFactory constraintValidatorFactory;
        if (cachedStrings == null) {
            // Registered instances are owned by the caller and are not released.
            if (constraintValidatorMap.containsValue(instance)) return;
            constraintValidatorFactory = this.constraintValidatorFactory;
        } else {
            constraintValidatorFactory = this;
        }
        constraintValidatorFactory.releaseInstance(instance);
    }
}
