/*
 * Form carrying a single one-time password string in its otp field.
 */
package com.zenmetor.managed.dto;

public class OtpCheck implements Form {
    public String otp;
}
