package com.zenmetor.managed.f;

import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.ManyToOne;

@Entity
public class AdminLog extends ManagedEntity {

    public int sequence;

    @Enumerated(EnumType.STRING)
    public AdminLog$Actor actor;

    @Enumerated(EnumType.STRING)
    public AdminLog$Action action;

    public String administrator;

    @ManyToOne(fetch = FetchType.LAZY)
    public User user;
    public String userUsername;

    public String authenticationUserId;
    public String authenticationUserUsername;

    @ManyToOne(fetch = FetchType.LAZY)
    public Application application;
    public String applicationName;

    @ManyToOne(fetch = FetchType.LAZY)
    public Policy policy;
    public String policyName;

    @ManyToOne(fetch = FetchType.LAZY)
    public HardwareToken hardwareToken;
    public String hardwareTokenSerialNumber;

    @ManyToOne(fetch = FetchType.LAZY)
    public UserGroup userGroup;
    public String userGroupName;

    @ManyToOne(fetch = FetchType.LAZY)
    public U2FToken u2fToken;

    @ManyToOne(fetch = FetchType.LAZY)
    public Phone phone;
    public String phoneNumber;

    public static AdminLog$Builder newBuilder(AdminLog$Action action) {
        return new AdminLog$Builder(action);
    }

}
