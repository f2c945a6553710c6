package com.zenmetor.managed.dto;

public class OtpInput implements Dto {
    public String otp;
}
