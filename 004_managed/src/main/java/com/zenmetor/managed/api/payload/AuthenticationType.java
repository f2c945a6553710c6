/*
 * Eight method types. LocaleResolver matches the configured method order against these constant
 * names, so renaming one changes the sorting.
 */
package com.zenmetor.managed.api.payload;

/**
 * The type of a selectable authentication method.
 */
public enum AuthenticationType {
    SOFTWARE_TOKEN,
    PASSCODE_GRID,
    HARDWARE_TOKEN,
    BYPASS_CODE,
    EMAIL_OTP,
    U2F_TOKEN,
    SMS_OTP,
    AUTHENTICATION_CLIENT
}
