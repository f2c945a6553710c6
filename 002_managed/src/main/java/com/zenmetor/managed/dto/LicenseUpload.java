package com.zenmetor.managed.dto;

import com.zenmetor.managed.web.api.dto.validation.ValidLicenseUpload;
import com.zenmetor.managed.web.api.dto.groups.LicenseUploadGroup;

@ValidLicenseUpload(groups = LicenseUploadGroup.class)
public class LicenseUpload implements Form {

  public LicenseUpload(byte[] licenseFileBytes) {
    this.licenseFileBytes = licenseFileBytes;
  }

  public byte[] licenseFileBytes;

}
