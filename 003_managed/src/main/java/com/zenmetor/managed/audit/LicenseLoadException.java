/*
 * Checked exception offering all four constructor forms: no arguments, a message, a cause, or a
 * message with a cause.
 */
package com.zenmetor.managed.audit;

public class LicenseLoadException extends Exception
{

    public LicenseLoadException() {
        super();
    }
    public LicenseLoadException(String msg) {
        super(msg);
    }
    public LicenseLoadException(Throwable cause) {
        super(cause);
    }
    public LicenseLoadException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
