/*
 * Response payload holding only a localized creation timestamp, nothing else.
 */
package com.zenmetor.managed.api.payload;

public class TimestampedResponse implements AuthenticationPayload {
    
    public LocalizedTimestamp tsCreated;
    
}
