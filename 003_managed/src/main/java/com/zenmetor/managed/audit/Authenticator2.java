/*
 * Contract for a component that reports whether it is ready and checks data against a signature,
 * which may throw LicenseStateException.
 */
package com.zenmetor.managed.audit;

public interface Authenticator2 {
    boolean isReady();

    void authenticate(String data, String signature) throws LicenseStateException;
}
