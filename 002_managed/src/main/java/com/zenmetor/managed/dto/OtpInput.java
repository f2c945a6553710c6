/*
 * Form with a single otp string field, shaped like OtpCheck.
 */
package com.zenmetor.managed.dto;

public class OtpInput implements Form {
    public String otp;
}
