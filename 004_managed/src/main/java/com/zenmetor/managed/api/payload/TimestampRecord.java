/*
 * Payload carrying only a localized creation timestamp, with no other data.
 */
package com.zenmetor.managed.api.payload;

public class TimestampRecord implements AuthenticationPayload {
    
    public LocalizedTimestamp tsCreated;
    
}
