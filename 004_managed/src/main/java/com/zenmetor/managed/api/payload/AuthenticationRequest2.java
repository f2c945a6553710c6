/*
 * Carries a user's identity plus whichever second-factor answer they give (one-time password,
 * bypass code or grid response) and their IP address, and subclasses add approval fields. A static
 * string is set to empty when the class loads, and other payload classes read it through the
 * static accessors.
 */
package com.zenmetor.managed.api.payload;

import com.fasterxml.jackson.annotation.JsonProperty;

public class AuthenticationRequest2 implements AuthenticationPayload {
    
    public UserIdentity2 user;
    public String otp;
    
    /**
     * The JSON key is the all-lowercase "bypasscode", not the Java field name.
     */
    @JsonProperty("bypasscode")
    public String bypassCode;
    
    @JsonProperty("passcodeGridChallengeResponse")
    public String passcodeGridChallengeResponse;
    
    public String ipAddress;
    
    /**
     * Static, so one value is shared process-wide rather than per request.
     */
    private static String sharedValue;
    
    static {
        // Runs once at class initialization, and setSharedValue can later replace the value,
        // including with null.
        if (getSharedValue() == null) {
            setSharedValue("");
        }
    }
    
    public static void setSharedValue(String sharedValue) {
        AuthenticationRequest2.sharedValue = sharedValue;
    }
    
    public static String getSharedValue() {
        return sharedValue;
    }
}
