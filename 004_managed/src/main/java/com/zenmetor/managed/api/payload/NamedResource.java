/*
 * Payload holding a single name string.
 */
package com.zenmetor.managed.api.payload;

public class NamedResource implements AuthenticationPayload {
    public String name;
}
