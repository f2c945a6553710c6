/*
 * Builds the user detail view. fromUserEntity copies identity, state, retry count and aliases from
 * the User entity and formats the last login time, and it leaves the token, phone, group and
 * bypass code fields for other code to fill.
 */
package com.zenmetor.managed.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.zenmetor.managed.f.User;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

public class UserDetails implements Form {

    /**
     * Reported as retryLimit for every user; it is a constant and is not read from the user or
     * from settings.
     */
    private static final int RETRY_LIMIT = 5;

    public String id;
    public String username;
    public String name;
    public String email;
    public String state;
    public int retryCount;
    public int retryLimit;
    public String alias1;
    public String alias2;
    public String alias3;

    /**
     * JsonInclude with no argument means ALWAYS, so these fields are written even when null.
     */
    @JsonInclude
    public FormattedTimestamp tsLastLogin;

    @JsonInclude
    public HardwareTokenDto hardwareToken;

    @JsonInclude
    public SoftwareTokenRef softwareToken;

    @JsonInclude
    public PasscodeGridView passcodeGrid;

    @JsonInclude
    public U2FTokenSummary u2fToken;

    @JsonInclude
    public DeviceDto authenticationClient;

    /**
     * Starts empty instead of null, unlike the other lists.
     */
    public List<BypassCodeDto> bypassCodes = new ArrayList<>();

    public List<UserGroupSummary> groups;
    public List<UserGroupSummary> allUserGroups;

    public List<ApplicationSummary> offlineBypassCodeApplications;

    public List<PhoneView> phones;

    public static UserDetails fromUserEntity(User userEntity, Instant maxTimestamp, TimeZone timeZone) {

        UserDetails userDetails = new UserDetails();
        userDetails.id = userEntity.id;
        userDetails.username = userEntity.username;
        userDetails.name = userEntity.name;
        userDetails.email = userEntity.email;
        // State is sent as its enum constant name.
        userDetails.state = userEntity.state.name();
        userDetails.retryCount = userEntity.retryCount;
        userDetails.retryLimit = RETRY_LIMIT;
        // tsLastLogin is read as epoch milliseconds, and maxTimestamp and timeZone go to
        // FormattedTimestamp for formatting.
        userDetails.tsLastLogin = FormattedTimestamp.newInstance(
                Instant.ofEpochMilli(userEntity.tsLastLogin), maxTimestamp, timeZone);
        userDetails.alias1 = userEntity.alias1;
        userDetails.alias2 = userEntity.alias2;
        userDetails.alias3 = userEntity.alias3;

        return userDetails;

    }

}
