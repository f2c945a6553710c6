/*
 * Builds a flat view of the enrollment portal settings entity for the overview. The static factory
 * copies five flags field by field and nothing else, so no other setting reaches the overview.
 */
package com.zenmetor.managed.app.api.dto;

import com.zenmetor.managed.f.EnrollmentPortalSettings;

/**
 * Which enrollment portal features are on, for the settings overview.
 */
public class EnrollmentPortalSummary {

  public boolean enabled;
  public boolean emailEnabled;
  public boolean selfEnrollmentEnabled;
  public boolean selfEnrollmentOverrideEnabled;
  public boolean firstFactorAuthenticationEnabled;

  /**
   * The settings argument must not be null, because it is dereferenced directly.
   */
  public static EnrollmentPortalSummary fromEnrollmentPortalSettingsEntity(EnrollmentPortalSettings settings) {
    final EnrollmentPortalSummary dto = new EnrollmentPortalSummary();
    dto.enabled = settings.enabled;
    dto.emailEnabled = settings.emailEnabled;
    dto.selfEnrollmentEnabled = settings.selfEnrollmentEnabled;
    dto.selfEnrollmentOverrideEnabled = settings.selfEnrollmentOverrideEnabled;
    dto.firstFactorAuthenticationEnabled = settings.firstFactorAuthenticationEnabled;
    return dto;
  }
}
