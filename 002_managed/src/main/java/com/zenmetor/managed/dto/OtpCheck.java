package com.zenmetor.managed.dto;

public class OtpCheck implements Dto {
    public String otp;
}
