package com.zenmetor.managed.f;

public class AdminLog$Builder {

    AdminLog adminLog = new AdminLog();

    public AdminLog$Builder(AdminLog$Action action) {
        adminLog.action = action;
    }

    public AdminLog$Builder actor(AdminLog$Actor actor) {
        adminLog.actor = actor;
        return this;
    }

    public AdminLog$Builder administrator(String administrator) {
        adminLog.administrator = administrator;
        return this;
    }

    public AdminLog$Builder user(User user) {
        adminLog.user = user;
        adminLog.userUsername = user.username;
        return this;
    }

    public AdminLog$Builder authenticationUser(User user) {
        adminLog.authenticationUserId = user.id;
        adminLog.authenticationUserUsername = user.username;
        return this;
    }

    public AdminLog$Builder application(Application application) {
        adminLog.application = application;
        adminLog.applicationName = application.name;
        return this;
    }

    public AdminLog$Builder policy(Policy policy) {
        adminLog.policy = policy;
        adminLog.policyName = policy.name;
        return this;
    }

    public AdminLog$Builder hardwareToken(HardwareToken hardwareToken) {
        adminLog.hardwareToken = hardwareToken;
        adminLog.hardwareTokenSerialNumber = hardwareToken.serialNumber;
        return this;
    }

    public AdminLog$Builder userGroup(UserGroup userGroup) {
        adminLog.userGroup = userGroup;
        adminLog.userGroupName = userGroup.name;
        return this;
    }

    public AdminLog$Builder u2fToken(U2FToken u2fToken) {
        adminLog.u2fToken = u2fToken;
        return this;
    }

    public AdminLog$Builder phone(Phone phone) {
        adminLog.phone = phone;
        adminLog.phoneNumber = phone.number;
        return this;
    }

    public AdminLog build() {
        if (adminLog.action == null || adminLog.actor == null) {
            throw new IllegalStateException();
        }
        return adminLog;
    }

}
