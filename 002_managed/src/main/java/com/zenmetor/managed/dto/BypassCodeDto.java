/*
 * Turns a stored bypass code entity into a response view, working out uses left, expiry state and
 * a formatted expiry time against a clock reading and time zone given by the caller.
 */
package com.zenmetor.managed.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.zenmetor.managed.f.BypassCode;

import java.time.Instant;
import java.util.TimeZone;

public class BypassCodeDto implements Form {

  public BypassCodeDto() {
  }

  public String bypassCodeId;

  @JsonInclude
  @JsonProperty("expiryTimestamp")
  public FormattedTimestamp expiryTimestampDto;

  public int remainingUses;
  public boolean isExpired;
  public String userId;
  public String username;

  /**
   * Passing now in keeps the formatted expiry and the expired check on one clock reading. The
   * entity and its user must be non-null, because both are read without checks.
   */
  public static BypassCodeDto fromBypassCodeEntity(BypassCode bypassCode, Instant now, TimeZone timeZone) {
    final BypassCodeDto dto = new BypassCodeDto();
    dto.bypassCodeId = bypassCode.id;
    if (bypassCode.tsExpiry != null) {
      dto.expiryTimestampDto = FormattedTimestamp.newInstance(Instant.ofEpochMilli(bypassCode.tsExpiry), now, timeZone);
    }
    // For example, 5 allowed and 2 used gives 3. No lower bound is applied.
    dto.remainingUses = bypassCode.usesAllowed - bypassCode.usesCount;
    // A code without expiry never counts as expired and its timestamp stays null, yet @JsonInclude
    // still writes it out as a null expiryTimestamp.
    if (bypassCode.tsExpiry == null) {
      dto.isExpired = false;
    } else {
      // At exactly the expiry millisecond the code already counts as expired.
      dto.isExpired = bypassCode.tsExpiry <= now.toEpochMilli();
    }
    dto.userId = bypassCode.user.id;
    dto.username = bypassCode.user.username;
    return dto;
  }
}
