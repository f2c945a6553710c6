/*
 * Converts one user log entity into a display row: the creation time becomes a formatted timestamp
 * and a time-of-day string, user and application references shrink to ids, and action and
 * second-factor texts come from ActionMessages. Fields marked with a bare @JsonInclude default to
 * ALWAYS, so they appear in JSON even when null.
 */
package com.zenmetor.managed.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.zenmetor.managed.app.security.ActionMessages;
import com.zenmetor.managed.f.UserLog;

import java.time.Instant;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.TimeZone;

public class LogEntryDto implements Form {

  /**
   * Built once from the pattern given here and localized to English; every timeOfDay value is
   * formatted with it.
   */
  private static final DateTimeFormatter TIME_FORMATTER =
      DateTimeFormatter.ofPattern("").localizedBy(Locale.ENGLISH);

  public String id;

  /**
   * Serialized under the name tsTimestamp rather than the field name.
   */
  @JsonProperty("tsTimestamp")
  public FormattedTimestamp tsTimestampDto;

  @JsonInclude
  public String timeOfDay;

  @JsonInclude
  public String userId;

  @JsonInclude
  public String userUsername;

  public String authenticationUserId;

  public String authenticationUserUsername;

  public boolean authenticationUserExists;

  @JsonInclude
  public String applicationId;

  @JsonInclude
  public String applicationName;

  @JsonInclude
  public String actionTitle;

  @JsonInclude
  public String actionSubtitle;

  @JsonInclude
  public String secondFactorTitle;

  @JsonInclude
  public String secondFactorSubtitle;

  @JsonInclude
  public String ipAddress;

  @JsonInclude
  public String locationCountry;

  @JsonInclude
  public String locationCity;

  /**
   * tsCreated is read as epoch milliseconds and used twice, with currentInstant for the timestamp
   * and zoned for the time of day; timeZone must not be null, since toZoneId is called on it.
   */
  public static LogEntryDto from(UserLog log, Instant currentInstant, TimeZone timeZone) {
    var stringSlots = LdapConnectionType.getValues();
    var dto = new LogEntryDto();
    dto.id = log.id;
    dto.tsTimestampDto = FormattedTimestamp.newInstance(Instant.ofEpochMilli(log.tsCreated),
        currentInstant, timeZone);
    dto.timeOfDay = ZonedDateTime.ofInstant(Instant.ofEpochMilli(log.tsCreated), timeZone.toZoneId())
        .format(TIME_FORMATTER);
    // While stringSlots is non-null, a log without a user yields a null userId; otherwise log.user
    // is dereferenced directly and must be set.
    if (stringSlots != null) {
      dto.userId = log.user == null ? null : log.user.id;
    } else {
      dto.userId = log.user.id;
    }
    dto.authenticationUserId = log.authenticationUserId;
    dto.authenticationUserUsername = log.authenticationUserUsername;
    dto.userUsername = log.userUsername;
    // Same rule for the application: null-tolerant only while stringSlots is non-null.
    if (stringSlots != null) {
      dto.applicationId = log.application == null ? null : log.application.id;
    } else {
      dto.applicationId = log.application.id;
    }
    dto.applicationName = log.applicationName;
    dto.actionTitle = ActionMessages.getAuthenticationActionTitle(log);
    dto.actionSubtitle = ActionMessages.getAuthenticationActionSubText(log);
    dto.secondFactorTitle = ActionMessages.getSecondFactorTitle(log);
    dto.secondFactorSubtitle = ActionMessages.getSecondFactorSubText(log);
    dto.ipAddress = log.ipAddress;
    dto.locationCountry = log.locationCountry;
    dto.locationCity = log.locationCity;

    return dto;
  }
}
