/*
 * Holds an authentication request's user id, locale, source, version, request token and U2F flag;
 * the flag is false when unset.
 */
package com.zenmetor.managed.api.payload;

public class AuthenticationRequest implements AuthenticationPayload {
    public String authenticationUserId;
    public String locale;
    public String source;
    public String version;
    public boolean useU2FToken;
    public String requestToken;
}
