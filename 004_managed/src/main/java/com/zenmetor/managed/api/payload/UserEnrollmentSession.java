/*
 * State of one enrollment session: the token, user and organization names, one-time password and
 * passcode grid setup values, an activation code, four availability flags, and the details of each
 * existing enrollment per factor.
 */
package com.zenmetor.managed.api.payload;

public class UserEnrollmentSession implements AuthenticationPayload {
    public String id;
    public String sessionToken;
    public String organizationName;
    public String userUsername;
    public String userName;
    public String otpSecret;
    public String otpUri;
    public String passcodeGridSerialNumber;
    public String passcodeGridGrid;
    public String passcodeGridChallenge;
    /**
     * A LocalizedTimestamp, so this expiry carries locale-keyed text maps together with epoch
     * milliseconds.
     */
    public LocalizedTimestamp passcodeGridTsExpiration;
    public String authenticationClientActivationCode;
    public boolean softwareTokenAvailable;
    public boolean passcodeGridAvailable;
    public boolean u2fTokenAvailable;
    public boolean authenticationClientAvailable;
    public TimestampRecord existingSoftwareToken;
    public SerialTokenInfo existingPasscodeGrid;
    public CreationTimestamp existingU2FToken;
    public TimestampedResponse existingAuthenticationClient;
}
