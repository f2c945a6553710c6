package com.zenmetor.managed.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.zenmetor.managed.license.License;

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

  public static LicenseInfo fromLicense(License license, Instant instant, TimeZone timeZone) {
    final LicenseInfo dto = new LicenseInfo();
    dto.serialNumber = license.getSerialNumber();
    dto.organization = license.getOrganization();
    dto.type = license.getType();
    dto.tsExpiration = FormattedTimestamp.newInstance(license.getExpiration(), instant, timeZone);
    dto.userLimit = license.getUserLimit();
    dto.hardwareTokenLimit = license.getHardwareTokenLimit();
    return dto;
  }
}
