/*
 * Checked exception for a license that fails parsing or signature verification, optionally with a
 * cause.
 */
package com.zenmetor.managed.audit;

public class InvalidLicenseException extends Exception
{
    public InvalidLicenseException(String msg) {
        super(msg);
    }
    public InvalidLicenseException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
