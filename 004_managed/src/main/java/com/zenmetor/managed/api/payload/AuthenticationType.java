package com.zenmetor.managed.api.payload;

/**
 * The type of a selectable authentication method.
 */
public enum AuthenticationType {
    BYPASS_CODE
}
