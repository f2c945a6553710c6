/*
 * Reports a user's last software and hardware token logins, counted in time steps, plus optional
 * remembered-device session details.
 */
package com.zenmetor.managed.api.payload;

public class TokenLoginState implements AuthenticationPayload {
    
    public String username;
    public Long softwareTokenLastLoginTimeInSteps;
    public Long hardwareTokenLastLoginTimeInSteps;
    
    public boolean useRememberedDevice;
    public String rememberedDeviceSessionId;
    public String rememberedDeviceDeviceHash;
}
