/*
 * Three constants, declared in the order REQUEST, OTP, APPROVE.
 */
package com.zenmetor.managed.approval;

/**
 * What a client asks for when AccessPolicy authorizes a (possibly delegated) authentication user.
 */
public enum AuthorizationAction {
    REQUEST,
    OTP,
    APPROVE
}
