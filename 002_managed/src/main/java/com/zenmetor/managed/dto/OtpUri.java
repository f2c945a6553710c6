package com.zenmetor.managed.dto;

public class OtpUri implements Dto {
    public String otpUri;
}
