/*
 * An enum of three states, with UNKNOWN for when neither of the others is known.
 */
package com.zenmetor.managed.dto;

public enum AuthenticationClientStatus {
    CONNECTED,
    DISCONNECTED,
    UNKNOWN
}
