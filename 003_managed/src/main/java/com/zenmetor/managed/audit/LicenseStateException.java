/*
 * Checked exception built from either a message or a cause, never both.
 */
package com.zenmetor.managed.audit;

public class LicenseStateException extends Exception {
    public LicenseStateException(String msg) {
        super(msg);
    }
    public LicenseStateException(Throwable cause) {
        super(cause);
    }
}
