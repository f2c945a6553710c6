/*
 * Payload exposing only a localized creation timestamp in its tsCreated field.
 */
package com.zenmetor.managed.api.payload;

public class CreationTimestamp implements AuthenticationPayload {
    
    public LocalizedTimestamp tsCreated;
    
}
