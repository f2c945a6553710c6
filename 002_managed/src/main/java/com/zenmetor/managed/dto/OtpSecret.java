/*
 * Form holding a one-time password secret as a single string.
 */
package com.zenmetor.managed.dto;

public class OtpSecret implements Form {
    public String otpSecret;
}
