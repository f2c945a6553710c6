package com.zenmetor.managed.api.payload;

/**
 * A category of authentication that a challenge belongs to.
 */
public enum AuthenticationCategory {
}
