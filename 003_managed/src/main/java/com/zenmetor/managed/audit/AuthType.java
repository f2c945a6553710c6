/*
 * ANONYMOUS skips the search bind; CREDENTIALS binds with the configured username and password.
 */
package com.zenmetor.managed.audit;

public enum AuthType {
    ANONYMOUS, CREDENTIALS
}
