package com.zenmetor.managed.dto;

public class RegistrationRequest implements Dto {
    public String registrationRequestJSON;
}
