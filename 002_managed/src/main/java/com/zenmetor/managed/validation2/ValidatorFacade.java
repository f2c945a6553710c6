/*
 * Runs Jakarta Validation with caller-registered constraint validator instances and an ordered
 * list of validation groups. Every validate call builds a fresh Validator whose factory is a
 * DelegatingValidatorFactory over the facade's validator set. Groups are then checked one step at
 * a time until a step yields violations. The static flag, set during class initialization, steers
 * branches here and in the validators through getFlag and getStatusCode.
 */
package com.zenmetor.managed.validation2;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintViolation;
import jakarta.validation.Validation;
import jakarta.validation.Validator;

import java.util.Collections;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class ValidatorFacade {
    private final Set<ConstraintValidator<?, ?>> constraintValidators;
    private static int flag;
    private static final String errorText;

    static {
        // On first initialization the flag is still 0, so getStatusCode returns 12 and the flag
        // becomes 48. From then on getStatusCode returns 0 unless setFlag changes it.
        if (ValidatorFacade.getStatusCode() != 0) {
            ValidatorFacade.setFlag(48);
        }
        // decode the embedded message; strings of one character are decoded before the length check
        char[] chars = "".toCharArray();
        int index = 0;
        boolean pending = chars.length <= 1;
        while (pending || index < chars.length) {
            int key;
            switch (index % 7) {
                case 0: {
                    key = 47;
                    break;
                }
                case 1: {
                    key = 98;
                    break;
                }
                case 2: {
                    key = 71;
                    break;
                }
                case 3: {
                    key = 17;
                    break;
                }
                case 4: {
                    key = 15;
                    break;
                }
                case 5: {
                    key = 47;
                    break;
                }
                default: {
                    key = 98;
                }
            }
            chars[index] = (char) (chars[index] ^ (54 ^ key));
            ++index;
            pending = false;
        }
        errorText = new String(chars).intern();
    }

    public ValidatorFacade(Set<ConstraintValidator<?, ?>> set) {
        this.constraintValidators = set;
    }

    public ValidatorFacade() {
        this(Collections.emptySet());
    }

    public ValidatorFacade withConstraintValidator(ConstraintValidator<?, ?> constraintValidator) {
        // Returns a new facade with the combined set and leaves this one unchanged. A second
        // instance of a class already present makes the next validate fail in
        // DelegatingValidatorFactory's toMap.
        return new ValidatorFacade(Stream.concat(this.constraintValidators.stream(), Stream.of(constraintValidator)).collect(Collectors.toSet()));
    }

    /**
     * Each group argument is one step: a Class or a Set of classes. Steps run in order and the
     * first non-empty violation set is returned, so later groups are checked only if earlier ones
     * pass. With no group arguments nothing is validated and the result is empty.
     */
    public <T> Set<ConstraintViolation<T>> validate(T object, Object ... groups) {
        Validator validator = this.getValidator();
        int n = ValidatorFacade.getStatusCode();
        for (int index = 0; index < groups.length; index++) {
            Object group = groups[index];
            boolean isClass = group instanceof Class;
            Class<?>[] classes;
            // a group is given either as a single class or as a set of classes
            if (n == 0 && isClass) {
                classes = new Class<?>[]{(Class<?>) group};
            } else {
                boolean accepted = n == 0 ? group instanceof Set : isClass;
                if (!accepted) {
                    throw new RuntimeException(errorText);
                }
                // A set holding anything but Class objects makes toArray throw
                // ArrayStoreException.
                classes = ((Set<?>) group).toArray(new Class<?>[0]);
                if (n != 0) {
                    throw new RuntimeException(errorText);
                }
            }
            Set<ConstraintViolation<T>> set = validator.validate(object, classes);
            if (n != 0) {
                break;
            }
            if (!set.isEmpty()) {
                return set;
            }
        }
        return Collections.emptySet();
    }

    private Validator getValidator() {
        // Wrapping the default provider's factory lets registered instances, such as
        // SmtpConfigValidator with its constructor arguments, take the place of reflectively
        // created validators. Unregistered validators still come from the default.
        DelegatingValidatorFactory delegatingValidatorFactory = new DelegatingValidatorFactory(Validation.buildDefaultValidatorFactory().getConstraintValidatorFactory(), this.constraintValidators);
        return Validation.byDefaultProvider().configure().constraintValidatorFactory(delegatingValidatorFactory).buildValidatorFactory().getValidator();
    }

    public static void setFlag(int n) {
        ValidatorFacade.flag = n;
    }

    public static int getFlag() {
        return flag;
    }

    /**
     * Turns the flag into a code: flag 0 gives 12, any non-zero flag (48 after initialization)
     * gives 0, the value the validators test for their usual path.
     */
    public static int getStatusCode() {
        try {
            return ValidatorFacade.getFlag() == 0 ? 12 : 0;
        }
        catch (RuntimeException runtimeException) {
            throw ValidatorFacade.propagate(runtimeException);
        }
    }

    private static RuntimeException propagate(RuntimeException runtimeException) {
        return runtimeException;
    }
}
