package com.zenmetor.managed.dto;

public class ApplicationRef implements Dto {
    public String applicationId;
}
