/*
 * Persists one audit record of an administrative or API action, and builds it through a fluent
 * Builder. The Builder fills a single AdminLog in place. For each linked entity it stores both the
 * relation and a copied display value such as a name, serial number or phone number. build() hands
 * back that same instance once an action and an actor are set. Action.fromString maps stored or
 * submitted names back to constants through ManagedEntity.byName.
 */
package com.zenmetor.managed.f;

import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.ManyToOne;

@Entity
public class AdminLog extends ManagedEntity {

    /**
     * No Builder method assigns this, so it keeps its default of 0 unless set directly on the
     * entity.
     */
    public int sequence;

    @Enumerated(EnumType.STRING)
    public Actor actor;

    @Enumerated(EnumType.STRING)
    public Action action;

    public String administrator;

    /**
     * The username is copied beside the lazy reference, so the entry keeps the name that was
     * current when it was built, even if the User's username is later changed.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    public User user;
    public String userUsername;

    /**
     * Only the id and username are kept here, with no relation, so this stays readable even where
     * no User row is joined.
     */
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

    /**
     * Unlike the other relations, no display value is copied for this token.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    public U2FToken u2fToken;

    @ManyToOne(fetch = FetchType.LAZY)
    public Phone phone;
    public String phoneNumber;

    /**
     * Every entry starts from an action; the actor must still be supplied before build().
     */
    public static Builder newBuilder(Action action) {
        return new Builder(action);
    }

    public enum Actor {
        ADMINISTRATOR,
        API
    }

    public enum Action {
        ADD_DELEGATED_ACCESS_GROUP,
        ADD_DELEGATED_ACCESS_USER,
        ADD_PASSCODE_GRID,
        ADD_SOFTWARE_TOKEN,
        ADD_U2F_TOKEN,
        ADD_USER_TO_GROUP,
        APPLY_APPLICATION_POLICY,
        APPLY_GROUP_POLICY,
        ASSOCIATE_HARDWARE_TOKEN,
        ASSOCIATE_PHONE,
        CREATE_APPLICATION,
        CREATE_BYPASS_CODE,
        CREATE_DELEGATED_ACCESS,
        CREATE_HARDWARE_TOKEN,
        CREATE_PHONE,
        CREATE_POLICY,
        CREATE_USER,
        CREATE_USER_GROUP,
        DELETE_APPLICATION,
        DELETE_BYPASS_CODE,
        DELETE_DELEGATED_ACCESS,
        DELETE_HARDWARE_TOKEN,
        DELETE_PHONE,
        DELETE_POLICY,
        DELETE_USER,
        DELETE_USER_GROUP,
        DISASSOCIATE_AUTHENTICATION_CLIENT,
        DISASSOCIATE_HARDWARE_TOKEN,
        DISASSOCIATE_PASSCODE_GRID,
        DISASSOCIATE_PHONE,
        DISASSOCIATE_SOFTWARE_TOKEN,
        DOWNLOAD_PASSCODE_GRID,
        EDIT_ADMINISTRATOR_SETTINGS,
        EDIT_APPLICATION,
        EDIT_ENROLLMENT_PORTAL_SETTINGS,
        EDIT_HARDWARE_TOKEN,
        EDIT_HOTP_LOOK_AHEAD_WINDOW,
        EDIT_LICENSE,
        EDIT_LOGIN_CONTROLS_SETTINGS,
        EDIT_LOGS_SETTINGS,
        EDIT_NTP_SETTINGS,
        EDIT_ORGANIZATION_POLICY,
        EDIT_ORGANIZATION_SETTINGS,
        EDIT_PHONE,
        EDIT_POLICY,
        EDIT_SMTP_SETTINGS,
        EDIT_TIMEZONE_SETTINGS,
        EDIT_TLS_SETTINGS,
        EDIT_TOKEN_DRIFT_TOLERANCE,
        EDIT_USER,
        EDIT_USERNAME_NORMALIZATION,
        EDIT_USER_GROUP,
        EDIT_USER_LANGUAGE,
        ENROLLMENT_PORTAL_EMAIL_SENT,
        LOG_IN,
        LOG_IN_FAILED,
        LOG_IN_FAILED_ACCOUNT_LOCKED,
        LOG_IN_FAILED_MAX_ATTEMPTS,
        LOG_OUT,
        REMOVE_ADMINISTRATOR_ACCOUNT_LOCK,
        REMOVE_APPLICATION_POLICY,
        REMOVE_DELEGATED_ACCESS_GROUP,
        REMOVE_DELEGATED_ACCESS_USER,
        REMOVE_GROUP_POLICY,
        REMOVE_U2F_TOKEN,
        REMOVE_USER_FROM_GROUP,
        RESET_USER_RETRY_LIMIT,
        RESYNC_HARDWARE_TOKEN,
        REVOKE_USER,
        SUSPEND_USER,
        SYNCHRONIZE_HARDWARE_TOKEN,
        TEST_AUTHENTICATION_CLIENT,
        TEST_HARDWARE_TOKEN,
        TEST_PHONE_SMS,
        TEST_U2F_TOKEN,
        UNSUSPEND_USER,
        UPDATE_GROUP_POLICY;

        /**
         * Matching is exact and case-sensitive on name(); an unknown or null name yields null
         * rather than an exception.
         */
        public static Action fromString(String name) {
            return ManagedEntity.byName(values(), name);
        }
    }

    /**
     * All setters write into one shared AdminLog and return this for chaining. Calling a setter
     * after build() changes the entry already returned.
     */
    public static class Builder {

        AdminLog adminLog = new AdminLog();

        public Builder(Action action) {
            adminLog.action = action;
        }

        public Builder actor(Actor actor) {
            adminLog.actor = actor;
            return this;
        }

        public Builder administrator(String administrator) {
            adminLog.administrator = administrator;
            return this;
        }

        /**
         * Dereferences user.username, so a null user throws NullPointerException; the same holds
         * for each setter below that copies a field.
         */
        public Builder user(User user) {
            adminLog.user = user;
            adminLog.userUsername = user.username;
            return this;
        }

        /**
         * Takes the id and username from the User, so this may be a different user from the one
         * passed to user().
         */
        public Builder authenticationUser(User user) {
            adminLog.authenticationUserId = user.id;
            adminLog.authenticationUserUsername = user.username;
            return this;
        }

        public Builder application(Application application) {
            adminLog.application = application;
            adminLog.applicationName = application.name;
            return this;
        }

        public Builder policy(Policy policy) {
            adminLog.policy = policy;
            adminLog.policyName = policy.name;
            return this;
        }

        public Builder hardwareToken(HardwareToken hardwareToken) {
            adminLog.hardwareToken = hardwareToken;
            adminLog.hardwareTokenSerialNumber = hardwareToken.serialNumber;
            return this;
        }

        public Builder userGroup(UserGroup userGroup) {
            adminLog.userGroup = userGroup;
            adminLog.userGroupName = userGroup.name;
            return this;
        }

        public Builder u2fToken(U2FToken u2fToken) {
            adminLog.u2fToken = u2fToken;
            return this;
        }

        public Builder phone(Phone phone) {
            adminLog.phone = phone;
            adminLog.phoneNumber = phone.number;
            return this;
        }

        /**
         * Only action and actor are checked. For example, newBuilder(Action.LOG_IN).build() throws
         * IllegalStateException, while adding .actor(Actor.API) succeeds with every other field
         * left null.
         */
        public AdminLog build() {
            if (adminLog.action == null || adminLog.actor == null) {
                throw new IllegalStateException();
            }
            return adminLog;
        }

    }

}
