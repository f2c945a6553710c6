/*
 * Form holding a one-time password URI as a single string.
 */
package com.zenmetor.managed.dto;

public class OtpUri implements Form {
    public String otpUri;
}
