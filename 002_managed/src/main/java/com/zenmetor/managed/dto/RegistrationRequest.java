/*
 * Form holding a registration request as one raw JSON string.
 */
package com.zenmetor.managed.dto;

public class RegistrationRequest implements Form {
    public String registrationRequestJSON;
}
