/*
 * Wraps a set of application types as a form, converting each enum value into its own type
 * description.
 */
package com.zenmetor.managed.dto;

import com.zenmetor.managed.f.Application;

import java.util.Set;
import java.util.stream.Collectors;

public class ApplicationTypesDto implements Form {
  public Set<ApplicationTypeDto> types;

  public static ApplicationTypesDto fromTypes(Set<Application.Type> applicationTypes) {
    var dto = new ApplicationTypesDto();
    // Collected into a set, so iteration order of the result is unspecified.
    var types = applicationTypes.stream()
        .map(t -> ApplicationTypeDto.fromApplicationType(t)).collect(Collectors.toSet());

    dto.types = types;
    return dto;
  }
}
