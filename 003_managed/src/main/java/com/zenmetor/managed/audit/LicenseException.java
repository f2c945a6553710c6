/*
 * Checked exception carrying only a message, with no constructor that takes a cause.
 */
package com.zenmetor.managed.audit;

public class LicenseException extends Exception
{
    public LicenseException(String msg) {
        super(msg);
    }
}
