/*
 * Lists the authentication methods and user accounts offered to a user, together with the locale
 * settings and logo type used to present them.
 */
package com.zenmetor.managed.api.payload;

import java.util.List;

public class AuthenticationOptions implements AuthenticationPayload {
    public List<AuthenticationMethod> authenticationMethods;
    public String authenticationUserId;
    public List<UserIdentity> authenticationAccounts;
    public String locale;
    public List<String> supportedLocales;
    public String iframeLogoType;
}
