/*
 * Turns a stored admin log record into a JSON-ready entry. Enums become their names, related
 * objects become their ids, and the creation time becomes a timestamp formatted against the
 * current instant and the viewer's time zone. fromAdminLogEntity fills every field in one pass
 * over the record and keeps no state.
 */
package com.zenmetor.managed.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.zenmetor.managed.f.AdminLog;

import java.time.Instant;
import java.util.TimeZone;

public class AdminLogEntry implements Form {

    public String id;
    public String actor;
    public String action;
    public String administrator;

    /**
     * ALWAYS keeps this key in the output even when the value is null. The unannotated fields
     * follow whatever inclusion rule the mapper applies.
     */
    @JsonInclude(JsonInclude.Include.ALWAYS)
    @JsonProperty("tsTimestamp")
    public FormattedTimestamp tsTimestamp;

    @JsonInclude(JsonInclude.Include.ALWAYS)
    public String userId;

    @JsonInclude(JsonInclude.Include.ALWAYS)
    public String userUsername;

    public String authenticationUserId;

    public String authenticationUserUsername;

    @JsonInclude(JsonInclude.Include.ALWAYS)
    public String applicationId;

    @JsonInclude(JsonInclude.Include.ALWAYS)
    public String applicationName;

    @JsonInclude(JsonInclude.Include.ALWAYS)
    public String policyId;

    @JsonInclude(JsonInclude.Include.ALWAYS)
    public String policyName;

    @JsonInclude(JsonInclude.Include.ALWAYS)
    public String hardwareTokenId;

    @JsonInclude(JsonInclude.Include.ALWAYS)
    public String hardwareTokenSerialNumber;

    /**
     * entity.action and entity.actor must be non-null, because name() is called on both. tsCreated
     * is read as epoch milliseconds.
     */
    public static AdminLogEntry fromAdminLogEntity(final AdminLog entity, final Instant nowDate, final TimeZone userTimezone) {
        final AdminLogEntry dto = new AdminLogEntry();

        dto.id = entity.id;
        dto.tsTimestamp = FormattedTimestamp.newInstance(Instant.ofEpochMilli(entity.tsCreated), nowDate, userTimezone);
        dto.action = entity.action.name();
        dto.administrator = entity.administrator;
        dto.actor = entity.actor.name();
        // Each related object (user, application, policy, hardware token) maps to its id, or to
        // null when absent. The matching name fields come from the log record's own columns, so a
        // name can be present while its id is null.
        dto.userId = entity.user == null ? null : entity.user.id;
        dto.authenticationUserId = entity.authenticationUserId;
        dto.authenticationUserUsername = entity.authenticationUserUsername;
        dto.userUsername = entity.userUsername;
        dto.applicationId = entity.application == null ? null : entity.application.id;
        dto.applicationName = entity.applicationName;
        dto.policyId = entity.policy == null ? null : entity.policy.id;
        dto.policyName = entity.policyName;
        dto.hardwareTokenId = entity.hardwareToken == null ? null : entity.hardwareToken.id;
        dto.hardwareTokenSerialNumber = entity.hardwareTokenSerialNumber == null ? null : entity.hardwareTokenSerialNumber;

        return dto;
    }

}
