/*
 * Hands Jakarta Validation constraint validator instances, preferring instances registered up
 * front over ones built by a wrapped factory. The registered set is indexed by concrete class at
 * construction. getInstance looks the requested type up in that index and falls back to the
 * wrapped factory on a miss. releaseInstance keeps registered instances away from the wrapped
 * factory. Both branch on static state read from ValidatorFacade.
 */
package com.zenmetor.managed.validation2;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorFactory;

import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

class DelegatingValidatorFactory
implements ConstraintValidatorFactory {
    private final ConstraintValidatorFactory constraintValidatorFactory;
    /**
     * Keyed by each validator's runtime class, so a lookup hits only for that exact class. Two
     * registered instances of one class make Collectors.toMap throw IllegalStateException.
     */
    private final Map<Class<?>, ConstraintValidator<?, ?>> constraintValidatorMap;

    DelegatingValidatorFactory(ConstraintValidatorFactory constraintValidatorFactory, Set<ConstraintValidator<?, ?>> set) {
        this.constraintValidatorFactory = constraintValidatorFactory;
        this.constraintValidatorMap = set.stream()
                .collect(Collectors.toMap(ConstraintValidator::getClass, Function.identity()));
    }

    @Override
    public <T extends ConstraintValidator<?, ?>> T getInstance(Class<T> type) {
        int n = ValidatorFacade.getFlag();
        ConstraintValidator<?, ?> validator = this.constraintValidatorMap.get(type);
        if (n != 0 && validator == null) {
            return this.constraintValidatorFactory.getInstance(type);
        }
        return (T) validator;
    }

    @Override
    public void releaseInstance(ConstraintValidator<?, ?> constraintValidator) {
        ConstraintValidatorFactory factory = this;
        if (ValidatorFacade.getStatusCode() == 0) {
            // registered validators are owned by this factory and never released
            if (this.constraintValidatorMap.containsValue(constraintValidator)) {
                return;
            }
            // Instances outside the registered set came from the wrapped factory in getInstance,
            // so they are released back to it.
            factory = this.constraintValidatorFactory;
        }
        factory.releaseInstance(constraintValidator);
    }
}
