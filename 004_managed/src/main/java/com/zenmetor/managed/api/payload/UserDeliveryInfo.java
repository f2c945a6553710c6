/*
 * Delivery details for a user, in which three fields use JSON names that differ from their Java
 * names: deliverableOTPType, localeStr and lastFourDigits.
 */
package com.zenmetor.managed.api.payload;

import com.fasterxml.jackson.annotation.JsonProperty;

public class UserDeliveryInfo implements AuthenticationPayload {
    public String userId;
    public String username;
    public String deviceId;
    public String ipAddress;

    /**
     * Jackson reads and writes this field under deliverableOTPType, so the JSON must use that name
     * rather than otpType.
     */
    @JsonProperty("deliverableOTPType")
    public String otpType;

    @JsonProperty("localeStr")
    public String localeTag;

    @JsonProperty("lastFourDigits")
    public String phoneLast4Digits;
}
