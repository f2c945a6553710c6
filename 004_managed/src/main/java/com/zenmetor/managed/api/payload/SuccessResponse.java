/*
 * Payload whose success flag is true in every instance.
 */
package com.zenmetor.managed.api.payload;

public class SuccessResponse implements AuthenticationPayload {
    public final boolean success = true;
}
