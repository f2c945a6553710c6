/*
 * Builds a license summary from managed state and formats its expiry against a given instant and
 * time zone.
 */
package com.zenmetor.managed.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.zenmetor.managed.audit.ManagedState;

import java.time.Instant;
import java.util.TimeZone;

public class LicenseInfo implements Form {

  public LicenseInfo() {
  }

  public String serialNumber;
  public String organization;
  public String type;

  @JsonInclude
  @JsonProperty("tsExpiration")
  public FormattedTimestamp tsExpiration;

  public int userLimit;
  public int hardwareTokenLimit;

  /**
   * Fields map from differently named getters: serialNumber from getToken, organization from
   * getName, type from getSecret, userLimit from getRetryCount, and hardwareTokenLimit from
   * getTimeout.
   */
  public static LicenseInfo fromLicense(ManagedState license, Instant instant, TimeZone timeZone) {
    final LicenseInfo dto = new LicenseInfo();
    dto.serialNumber = license.getToken();
    dto.organization = license.getName();
    dto.type = license.getSecret();
    dto.tsExpiration = FormattedTimestamp.newInstance(license.getExpiry(), instant, timeZone);
    dto.userLimit = license.getRetryCount();
    dto.hardwareTokenLimit = license.getTimeout();
    return dto;
  }
}
