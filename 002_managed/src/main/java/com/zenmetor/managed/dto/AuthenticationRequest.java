package com.zenmetor.managed.dto;

public class AuthenticationRequest implements Dto {
    public String authenticationRequestJSON;
}
