/*
 * Carries an organization's API key as a form, copied straight from the organization settings
 * entity by the static factory.
 */
package com.zenmetor.managed.dto;

import com.zenmetor.managed.f.OrganizationSettings;

public class ApiKeyDto implements Form {

  public String apiKey;

  public static ApiKeyDto fromOrganizationSettingsEntity(OrganizationSettings orgSettings) {
    var dto = new ApiKeyDto();
    dto.apiKey = orgSettings.apiKey;
    return dto;
  }

}
