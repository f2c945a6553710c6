/*
 * Raw license file bytes, checked by ValidLicenseUpload only when the Marker25 group is validated.
 */
package com.zenmetor.managed.dto;

import com.zenmetor.managed.web.api.dto.validation.ValidLicenseUpload;
import com.zenmetor.managed.groups.Marker25;

@ValidLicenseUpload(groups = Marker25.class)
public class LicenseUpload implements Form {

  public LicenseUpload(byte[] licenseFileBytes) {
    this.licenseFileBytes = licenseFileBytes;
  }

  public byte[] licenseFileBytes;

}
