/*
 * Carries one expiration value as plain text, with no validation attached.
 */
package com.zenmetor.managed.dto;

public class ExpirationDto {
    public ExpirationDto() {
    }

    public String expiration;
}
