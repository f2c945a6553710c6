/*
 * Carries capabilities a client reports for a user on one machine: software token and passcode
 * grid keys with their salts, delegated software token keys mapped by string, a remembered-device
 * request and U2F signature data.
 */
package com.zenmetor.managed.api.payload;

import java.util.Map;

public class UserSettingsUpdate implements AuthenticationPayload {
    
    public String username;
    public String machineIdentifier;
    
    public Boolean softwareTokenCapable;
    public String softwareTokenKey;
    public String softwareTokenKeySalt;
    
    public Map<String, SoftwareTokenKeys> delegatedSoftwareTokenKeys;
    
    public Boolean passcodeGridCapable;
    public String passcodeGridKey;
    public String passcodeGridKeySalt;
    
    /**
     * A primitive, so it stays false when the request leaves it out.
     */
    public boolean createRememberedDeviceSession;
    public String rememberedDeviceDeviceHash;
    
    public String u2fTokenId;
    public Integer u2fTokenSignatureCount;
    
}
