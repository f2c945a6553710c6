/*
 * Request payload carrying a single activation code sent by a client.
 */
package com.zenmetor.managed.api.payload;

public class ActivationRequest implements AuthenticationPayload {
    
    public String activationCode;
    
}
