/*
 * Describes one application type for clients, copying the enum's name and descriptive fields and
 * deriving an icon URL.
 */
package com.zenmetor.managed.dto;

import com.zenmetor.managed.f.Application;

import java.nio.file.Path;

public class ApplicationTypeDto {
  public String name;
  public boolean isGeneric;
  public String displayName;
  public String documentationUrl;
  public String iconUrl;
  private static final String iconBasePath = "";

  public static ApplicationTypeDto fromApplicationType(Application.Type type) {
    var dto = new ApplicationTypeDto();
    dto.name = type.name();
    dto.isGeneric = type.isGeneric;
    dto.displayName = type.displayName;
    dto.documentationUrl = type.documentationUrl;
    // Path.of joins its parts with the default file system's separator, so the resulting URL text
    // follows the host platform.
    dto.iconUrl = Path.of(ApplicationTypeDto.iconBasePath, type.iconResourceName).toString();
    return dto;
  }
}
