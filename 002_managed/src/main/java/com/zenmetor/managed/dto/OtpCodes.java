/*
 * Form carrying three one-time password strings in separate fields.
 */
package com.zenmetor.managed.dto;

public class OtpCodes implements Form {
    public String otp1;
    public String otp2;
    public String otp3;
}
