/*
 * Maps each UserLog.Action constant's ordinal to a fixed case number from 1 to 40. Code can then
 * switch on the int read from the array at index action.ordinal() instead of on the enum itself.
 * The static block fills the table once, when the class is initialized. Each assignment sits in
 * its own try block, so a constant that cannot be resolved at run time leaves only its own slot at
 * 0 while the others still load. Slots for constants not named here also stay 0, a value none of
 * the assignments use.
 */
package com.zenmetor.managed.app.security;

import com.zenmetor.managed.f.UserLog;

/*
 * Case numbers used when switching over UserLog.Action values.
 */
class ActionSwitchMap {

    /**
     * Sized from UserLog.Action.values().length, so every ordinal from 0 up to the count minus one
     * is a valid index. new int[] starts each slot at 0, which here means no case number assigned.
     */
    static final int[] $SwitchMap$com$logintc$managed$entities$UserLog$Action = new int[UserLog.Action.values().length];

    static {
        // The catch absorbs the NoSuchFieldError the JVM raises if the named constant is absent
        // when this line is linked; that slot keeps 0 and the following assignments still run.
        try {
            // Case numbers follow the order of these statements, not the constants' ordinals. For
            // example, if APPROVE_REQUEST_BYPASS_CODE has ordinal 7, the next statement stores 2
            // at index 7, and a switch reading that slot selects case 2.
            $SwitchMap$com$logintc$managed$entities$UserLog$Action[UserLog.Action.APPROVE_REQUEST_HARDWARE_TOKEN_OTP.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            // Numbers 1 to 8 go to the APPROVE_REQUEST_ constants. All 40 numbers in this block
            // are distinct, so each case label stands for exactly one action.
            $SwitchMap$com$logintc$managed$entities$UserLog$Action[UserLog.Action.APPROVE_REQUEST_BYPASS_CODE.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$logintc$managed$entities$UserLog$Action[UserLog.Action.APPROVE_REQUEST_SOFTWARE_TOKEN_OTP.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$logintc$managed$entities$UserLog$Action[UserLog.Action.APPROVE_REQUEST_EMAIL_OTP.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$logintc$managed$entities$UserLog$Action[UserLog.Action.APPROVE_REQUEST_SMS_OTP.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$logintc$managed$entities$UserLog$Action[UserLog.Action.APPROVE_REQUEST_PASSCODE_GRID.ordinal()] = 6;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$logintc$managed$entities$UserLog$Action[UserLog.Action.APPROVE_REQUEST_REMEMBERED_DEVICE.ordinal()] = 7;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$logintc$managed$entities$UserLog$Action[UserLog.Action.APPROVE_REQUEST_U2F.ordinal()] = 8;
        } catch (NoSuchFieldError e) {}
        try {
            // Numbers 9 to 14 cover the INVALID_REQUEST_ constants, assigned in suspended/revoked
            // pairs per delivery method.
            $SwitchMap$com$logintc$managed$entities$UserLog$Action[UserLog.Action.INVALID_REQUEST_EMAIL_OTP_SUSPENDED.ordinal()] = 9;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$logintc$managed$entities$UserLog$Action[UserLog.Action.INVALID_REQUEST_EMAIL_OTP_REVOKED.ordinal()] = 10;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$logintc$managed$entities$UserLog$Action[UserLog.Action.INVALID_REQUEST_SMS_OTP_SUSPENDED.ordinal()] = 11;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$logintc$managed$entities$UserLog$Action[UserLog.Action.INVALID_REQUEST_SMS_OTP_REVOKED.ordinal()] = 12;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$logintc$managed$entities$UserLog$Action[UserLog.Action.INVALID_REQUEST_PASSCODE_GRID_CHALLENGE_SUSPENDED.ordinal()] = 13;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$logintc$managed$entities$UserLog$Action[UserLog.Action.INVALID_REQUEST_PASSCODE_GRID_CHALLENGE_REVOKED.ordinal()] = 14;
        } catch (NoSuchFieldError e) {}
        try {
            // Numbers 15 to 30 cover the INVALID_APPROVE_ATTEMPT_ constants, except the
            // time-denied one, which gets 38 further down.
            $SwitchMap$com$logintc$managed$entities$UserLog$Action[UserLog.Action.INVALID_APPROVE_ATTEMPT_DELEGATED_ACCESS.ordinal()] = 15;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$logintc$managed$entities$UserLog$Action[UserLog.Action.INVALID_APPROVE_ATTEMPT_DELEGATED_ACCESS_DISABLED.ordinal()] = 16;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$logintc$managed$entities$UserLog$Action[UserLog.Action.INVALID_APPROVE_ATTEMPT_LICENSE_ISSUE.ordinal()] = 17;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$logintc$managed$entities$UserLog$Action[UserLog.Action.INVALID_APPROVE_ATTEMPT_ZERO_REMAINING_RETRIES.ordinal()] = 18;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$logintc$managed$entities$UserLog$Action[UserLog.Action.INVALID_APPROVE_ATTEMPT_SUSPENDED.ordinal()] = 19;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$logintc$managed$entities$UserLog$Action[UserLog.Action.INVALID_APPROVE_ATTEMPT_REVOKED.ordinal()] = 20;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$logintc$managed$entities$UserLog$Action[UserLog.Action.INVALID_APPROVE_ATTEMPT_BYPASS_CODE.ordinal()] = 21;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$logintc$managed$entities$UserLog$Action[UserLog.Action.INVALID_APPROVE_ATTEMPT_BYPASS_CODE_NOT_ENABLED.ordinal()] = 22;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$logintc$managed$entities$UserLog$Action[UserLog.Action.INVALID_APPROVE_ATTEMPT_OTP.ordinal()] = 23;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$logintc$managed$entities$UserLog$Action[UserLog.Action.INVALID_APPROVE_ATTEMPT_OTP_NOT_ENABLED.ordinal()] = 24;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$logintc$managed$entities$UserLog$Action[UserLog.Action.INVALID_APPROVE_ATTEMPT_PASSCODE_GRID.ordinal()] = 25;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$logintc$managed$entities$UserLog$Action[UserLog.Action.INVALID_APPROVE_ATTEMPT_PASSCODE_GRID_NOT_ENABLED.ordinal()] = 26;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$logintc$managed$entities$UserLog$Action[UserLog.Action.INVALID_APPROVE_ATTEMPT_GEO_LOCATION_DENIED.ordinal()] = 27;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$logintc$managed$entities$UserLog$Action[UserLog.Action.INVALID_APPROVE_ATTEMPT_GEO_VELOCITY_DENIED.ordinal()] = 28;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$logintc$managed$entities$UserLog$Action[UserLog.Action.INVALID_APPROVE_ATTEMPT_U2F_NOT_ENABLED.ordinal()] = 29;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$logintc$managed$entities$UserLog$Action[UserLog.Action.INVALID_APPROVE_ATTEMPT_U2F.ordinal()] = 30;
        } catch (NoSuchFieldError e) {}
        try {
            // 31 and 32 separate the plain and iframe variants of an unknown user.
            $SwitchMap$com$logintc$managed$entities$UserLog$Action[UserLog.Action.UNKNOWN_USER.ordinal()] = 31;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$logintc$managed$entities$UserLog$Action[UserLog.Action.UNKNOWN_USER_IFRAME.ordinal()] = 32;
        } catch (NoSuchFieldError e) {}
        try {
            // 33 and 34 are the geo-location and geo-velocity failures when requesting a
            // deliverable OTP.
            $SwitchMap$com$logintc$managed$entities$UserLog$Action[UserLog.Action.REQUEST_DELIVERABLE_OTP_FAILED_GEO_LOCATION_DENIED.ordinal()] = 33;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$logintc$managed$entities$UserLog$Action[UserLog.Action.REQUEST_DELIVERABLE_OTP_FAILED_GEO_VELOCITY_DENIED.ordinal()] = 34;
        } catch (NoSuchFieldError e) {}
        try {
            // 35 to 37 are the USER_REQUEST_DENIED_ geo and time cases; the suspended and revoked
            // denials come after 38.
            $SwitchMap$com$logintc$managed$entities$UserLog$Action[UserLog.Action.USER_REQUEST_DENIED_GEO_LOCATION.ordinal()] = 35;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$logintc$managed$entities$UserLog$Action[UserLog.Action.USER_REQUEST_DENIED_GEO_VELOCITY.ordinal()] = 36;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$logintc$managed$entities$UserLog$Action[UserLog.Action.USER_REQUEST_DENIED_TIME.ordinal()] = 37;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$logintc$managed$entities$UserLog$Action[UserLog.Action.INVALID_APPROVE_ATTEMPT_TIME_DENIED.ordinal()] = 38;
        } catch (NoSuchFieldError e) {}
        try {
            // The last two numbers, 39 and 40, end the table; 40 is the number of assignments,
            // which need not equal the array length.
            $SwitchMap$com$logintc$managed$entities$UserLog$Action[UserLog.Action.USER_REQUEST_DENIED_SUSPENDED.ordinal()] = 39;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$logintc$managed$entities$UserLog$Action[UserLog.Action.USER_REQUEST_DENIED_REVOKED.ordinal()] = 40;
        } catch (NoSuchFieldError e) {}
    }
}
