/*
 * Payload with a token serial number plus its creation and expiry timestamps.
 */
package com.zenmetor.managed.api.payload;

public class SerialTokenInfo implements AuthenticationPayload {
    
    public LocalizedTimestamp tsCreated;
    public LocalizedTimestamp expiry;
    public String serialNumber;
    
}
