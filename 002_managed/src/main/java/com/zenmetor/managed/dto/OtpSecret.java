package com.zenmetor.managed.dto;

public class OtpSecret implements Dto {
    public String otpSecret;
}
