/*
 * Turns a UserLog entity into an audit entry for display. fromUserLogEntity formats the creation
 * time and names the action. For each related user, application, hardware token and phone, it
 * takes the id from the linked entity when one is present and copies the stored name or number
 * from the log itself. The action title comes from ActionMessages.
 */
package com.zenmetor.managed.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.zenmetor.managed.app.security.ActionMessages;
import com.zenmetor.managed.f.UserLog;

import java.time.Instant;
import java.util.TimeZone;

public class UserLogEntry implements Form {

    public String id;

    /**
     * Sent under the JSON name tsTimestamp, not the field name.
     */
    @JsonProperty("tsTimestamp")
    public FormattedTimestamp tsTimestampDto;
    public String action;

    /**
     * These fields use JsonInclude, so they appear in JSON as null when unset.
     */
    @JsonInclude
    public String userId;
    @JsonInclude
    public String userUsername;

    @JsonInclude
    public String applicationId;
    @JsonInclude
    public String applicationName;

    @JsonInclude
    public String hardwareTokenId;
    @JsonInclude
    public String hardwareTokenSerialNumber;

    @JsonInclude
    public String phoneId;
    @JsonInclude
    public String phoneNumber;

    @JsonInclude
    public String authenticationUserId;
    @JsonInclude
    public String authenticationUserUsername;

    /**
     * Never set by fromUserLogEntity, so it stays false unless other code sets it.
     */
    public boolean authenticationUserExists;

    public String actionTitle;

    public static UserLogEntry fromUserLogEntity(UserLog userLogEntity, Instant maxTimestamp, TimeZone timeZone) {

        UserLogEntry userLogEntry = new UserLogEntry();
        userLogEntry.id = userLogEntity.id;
        userLogEntry.tsTimestampDto = FormattedTimestamp.newInstance(
                Instant.ofEpochMilli(userLogEntity.tsCreated), maxTimestamp, timeZone);
        userLogEntry.action = userLogEntity.action.name();

        // Each linked entity may be absent; the id then becomes null, while the stored name or
        // number is still copied.
        userLogEntry.userId = userLogEntity.user == null ? null : userLogEntity.user.id;
        userLogEntry.userUsername = userLogEntity.userUsername;

        userLogEntry.applicationId = userLogEntity.application == null ? null : userLogEntity.application.id;
        userLogEntry.applicationName = userLogEntity.applicationName;

        userLogEntry.hardwareTokenId = userLogEntity.hardwareToken == null ? null : userLogEntity.hardwareToken.id;
        userLogEntry.hardwareTokenSerialNumber = userLogEntity.hardwareTokenSerialNumber;

        userLogEntry.phoneId = userLogEntity.phone == null ? null : userLogEntity.phone.id;
        userLogEntry.phoneNumber = userLogEntity.phoneNumber;

        userLogEntry.authenticationUserId = userLogEntity.authenticationUserId;
        userLogEntry.authenticationUserUsername = userLogEntity.authenticationUserUsername;

        // The title is derived from the whole log entity, not just its action.
        userLogEntry.actionTitle = ActionMessages.getAuthenticationActionTitle(userLogEntity);

        return userLogEntry;

    }

}
