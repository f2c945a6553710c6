/*
 * Wraps a registration request carried as a single JSON-encoded string.
 */
package com.zenmetor.managed.api.payload;

public class RegistrationRequestJson implements AuthenticationPayload {
    public String registrationRequestJSON;
}
