/*
 * Payload holding a single logo string.
 */
package com.zenmetor.managed.api.payload;

public class LogoResource implements AuthenticationPayload {
    public String logo;
}
