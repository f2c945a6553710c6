/*
 * Records whether a remembered device was approved, with its ID and request token.
 */
package com.zenmetor.managed.api.payload;

public class RememberedDeviceApproval implements AuthenticationPayload {
    
    public String id;
    public String requestToken;
    public boolean rememberedDeviceApproved;
    
}
