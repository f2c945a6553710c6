/*
 * Payload holding one challenge string, with no other fields or behavior.
 */
package com.zenmetor.managed.api.payload;

public class ChallengeRequest implements AuthenticationPayload {
    
    public String challenge;
    
}
