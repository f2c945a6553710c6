/*
 * Checked exception built only from a cause throwable, whose message therefore comes from that
 * cause.
 */
package com.zenmetor.managed.audit;

public class LicenseCauseException extends Exception
{
    public LicenseCauseException(Throwable cause) {
        super(cause);
    }
}
