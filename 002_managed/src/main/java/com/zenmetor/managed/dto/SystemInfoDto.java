/*
 * Reports system flags to clients; username and version are serialized even when null, and the
 * booleans always appear.
 */
package com.zenmetor.managed.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

public class SystemInfoDto implements Form {

  public boolean isAppliance;
  public boolean isLicensePresent;
  public boolean isSmsDeliveryServiceEnabled;
  public boolean isDelegatedAccessOfflineFeatureEnabled;

  @JsonInclude
  public String username;

  @JsonInclude
  public String version;

}
