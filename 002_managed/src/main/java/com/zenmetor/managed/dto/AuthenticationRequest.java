/*
 * Form holding an authentication request as one raw JSON string.
 */
package com.zenmetor.managed.dto;

public class AuthenticationRequest implements Form {
    public String authenticationRequestJSON;
}
