/*
 * Reports an authentication client's status for a device whose type is always Windows.
 */
package com.zenmetor.managed.dto;

public class DeviceDto implements Form {
  public final DeviceType type = DeviceType.WINDOWS;
  public AuthenticationClientStatus status;
}
