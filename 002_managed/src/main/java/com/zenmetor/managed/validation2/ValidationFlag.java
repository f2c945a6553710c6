/*
 * A package-private, non-instantiable wrapper that forwards to ValidatorFacade.getStatusCode on
 * every call and caches nothing.
 */
package com.zenmetor.managed.validation2;

/**
 * The status flag the validators read; 0 is the normal path. It is the status code of
 * {@link ValidatorFacade}.
 */
final class ValidationFlag {

    private ValidationFlag() {
    }

    static int get() {
        return ValidatorFacade.getStatusCode();
    }
}
