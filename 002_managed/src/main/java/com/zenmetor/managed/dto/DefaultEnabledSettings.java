/*
 * Every instance calls ApiResponse with true and adds no fields of its own.
 */
package com.zenmetor.managed.dto;

/**
 * The plain success body ({@code success = true}).
 */
public class DefaultEnabledSettings extends ApiResponse {

    public DefaultEnabledSettings() {
        super(true);
    }
}
