/*
 * Request to register a hardware token. Under HardwareTokenRequestGroup each field must be
 * non-blank, alias is capped at 40 characters, serial number and seed are capped at 256, and
 * ValidHardwareTokenRequest checks the whole request.
 */
package com.zenmetor.managed.dto;

import com.zenmetor.managed.web.api.dto.groups.HardwareTokenRequestGroup;
import com.zenmetor.managed.web.api.dto.validation.ValidHardwareTokenRequest;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Size;

/**
 * The class-level check runs in the same group as the field rules, so validating any other group
 * skips all of them.
 */
@ValidHardwareTokenRequest(groups = HardwareTokenRequestGroup.class)
public class HardwareTokenRequest implements Form {

  @NotBlank(message = "Alias is required.", groups = {HardwareTokenRequestGroup.class})
  @Size(max = 40, message = "Alias cannot be longer than 40 characters.", groups = {HardwareTokenRequestGroup.class})
  public String alias;

  @NotBlank(message = "Type is required.", groups = {HardwareTokenRequestGroup.class})
  public String type;

  @NotBlank(message = "Serial Number is required.", groups = {HardwareTokenRequestGroup.class})
  @Size(max = 256, message = "Serial number cannot be longer than 256 characters.", groups = {HardwareTokenRequestGroup.class})
  public String serialNumber;

  @NotBlank(message = "Seed is required.", groups = {HardwareTokenRequestGroup.class})
  @Size(max = 256, message = "Seed cannot be longer than 256 characters.", groups = {HardwareTokenRequestGroup.class})
  public String seed;

}
