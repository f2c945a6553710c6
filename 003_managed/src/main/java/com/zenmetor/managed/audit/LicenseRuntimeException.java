/*
 * Unchecked license exception, so callers need not declare it; it takes a message and an optional
 * cause.
 */
package com.zenmetor.managed.audit;

public class LicenseRuntimeException extends RuntimeException
{
    public LicenseRuntimeException(String msg, Throwable cause) {
        super(msg, cause);
    }
    public LicenseRuntimeException(String msg) {
        super(msg);
    }
}
