/*
 * Checked exception that wraps a cause; its message derives from that cause.
 */
package com.zenmetor.managed.audit;

public class LicenseFailureException extends Exception
{
    public LicenseFailureException(Throwable cause) {
        super(cause);
    }
}
