/*
 * Builds a phone view from a phone entity, turning each attached user into UserDetails with the
 * same clock and time zone. fromEntities starts from fromPhoneEntity and then adds log entries, so
 * views made only by fromPhoneEntity leave userLogs null. users is written to JSON even when null.
 */
package com.zenmetor.managed.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.zenmetor.managed.f.Phone;
import com.zenmetor.managed.f.UserLog;

import java.time.Instant;
import java.util.List;
import java.util.TimeZone;
import java.util.stream.Collectors;

public class PhoneView implements Form {

    public String id;

    public String name;

    public String number;

    @JsonInclude
    public List<UserDetails> users;

    public List<UserLogEntry> userLogs;

    public static PhoneView fromPhoneEntity(
            Phone phone,
            Instant now,
            TimeZone timeZone) {
        PhoneView phoneView = new PhoneView();

        phoneView.id = phone.id;
        phoneView.name = phone.name;
        phoneView.number = phone.number;
        // phone.users must be non-null; the users keep their iteration order in the resulting
        // list.
        phoneView.users = phone.users.stream().map(e -> UserDetails.fromUserEntity(e, now, timeZone)).collect(Collectors.toList());
        return phoneView;
    }

    public static PhoneView fromEntities(
            Phone phone,
            List<UserLog> userLogs,
            Instant now,
            TimeZone timeZone) {
        PhoneView phoneView = fromPhoneEntity(phone, now, timeZone);
        // userLogs must be non-null; each log is converted with the same now and timeZone as the
        // users, keeping list order.
        phoneView.userLogs = userLogs.stream().map(e -> UserLogEntry.fromUserLogEntity(e, now, timeZone)).collect(Collectors.toList());
        return phoneView;
    }
}
