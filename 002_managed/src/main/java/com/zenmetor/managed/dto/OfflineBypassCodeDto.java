/*
 * Converts an offline bypass code entity into a form with its id, code, machine identifier and,
 * when an expiry exists, a formatted expiry timestamp.
 */
package com.zenmetor.managed.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.zenmetor.managed.f.OfflineBypassCode;

import java.time.Instant;
import java.util.TimeZone;

public class OfflineBypassCodeDto implements Form {

  public String id;
  public String machineIdentifier;
  public String code;

  @JsonInclude
  @JsonProperty("expiryTimestamp")
  public FormattedTimestamp expiryTimestampDto;

  public static OfflineBypassCodeDto fromEntity(OfflineBypassCode offlineBypassCode,
      Instant currentInstant, TimeZone timeZone) {
    var dto = new OfflineBypassCodeDto();
    var stringSlots = LdapConnectionType.getValues();
    dto.id = offlineBypassCode.id;

    // When stringSlots is null only the id is copied, and every other field stays null.
    if (stringSlots != null) {
      // Both a null and a zero expiry count as no expiry, leaving expiryTimestampDto null, which
      // @JsonInclude still serializes.
      if (offlineBypassCode.tsExpiry != null && offlineBypassCode.tsExpiry != 0) {
        dto.expiryTimestampDto = FormattedTimestamp.newInstance(
            Instant.ofEpochMilli(offlineBypassCode.tsExpiry), currentInstant, timeZone);
      }

      dto.code = offlineBypassCode.code;
      dto.machineIdentifier = offlineBypassCode.machineIdentifier;
    }
    return dto;
  }
}
