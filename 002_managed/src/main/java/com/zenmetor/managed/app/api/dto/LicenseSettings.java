/*
 * Builds the settings-page licence view in two steps. First the licence is converted through
 * LicenseInfo.fromLicense, with the instant and time zone passed on. Then its six fields are
 * copied into a subclass instance that also carries the data URL.
 */
package com.zenmetor.managed.app.api.dto;

import com.zenmetor.managed.audit.ManagedState;
import com.zenmetor.managed.dto.LicenseInfo;

import java.time.Instant;
import java.util.TimeZone;

/**
 * The installed licence as the settings page shows it: the licence details plus the stored
 * licence file as a data URL. With no licence installed it carries no licence details.
 */
public class LicenseSettings extends LicenseInfo {

  public String licenseDataUrl;

  public static LicenseSettings from(ManagedState license, String licenseDataUrl, Instant instant, TimeZone timeZone) {
    // With no licence the result is empty, and a data URL passed in is dropped as well.
    if (license == null) {
      return new LicenseSettings();
    }
    final LicenseInfo info = LicenseInfo.fromLicense(license, instant, timeZone);
    final LicenseSettings dto = new LicenseSettings();
    dto.serialNumber = info.serialNumber;
    dto.organization = info.organization;
    dto.type = info.type;
    dto.tsExpiration = info.tsExpiration;
    dto.userLimit = info.userLimit;
    dto.hardwareTokenLimit = info.hardwareTokenLimit;
    dto.licenseDataUrl = licenseDataUrl;
    return dto;
  }
}
