/*
 * Maps a hardware token entity to a response view. It turns the entity's enums into their names
 * and nests the owner's details when an owner is set.
 */
package com.zenmetor.managed.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.zenmetor.managed.f.HardwareToken;

import java.time.Instant;
import java.util.TimeZone;

public class HardwareTokenDto implements Form {

  public HardwareTokenDto() {
  }

  public String id;
  public String alias;
  public String serialNumber;
  public String type;
  public String timeStep;
  public String syncState;
  @JsonInclude
  public UserDetails user;

  /**
   * type, timeStep and syncState are read without null checks, so the entity must have all three.
   */
  public static HardwareTokenDto fromHardwareTokenEntity(HardwareToken hardwareToken, Instant now, TimeZone timeZone) {
    final HardwareTokenDto dto = new HardwareTokenDto();
    dto.id = hardwareToken.id;
    dto.alias = hardwareToken.alias;
    dto.serialNumber = hardwareToken.serialNumber;
    dto.type = hardwareToken.type.name();
    dto.timeStep = hardwareToken.timeStep.name();
    dto.syncState = hardwareToken.syncState.name();
    // A token without an owner leaves user null, and @JsonInclude still writes that null out.
    if (hardwareToken.user != null) {
      dto.user = UserDetails.fromUserEntity(hardwareToken.user, now, timeZone);
    }
    return dto;
  }

}
