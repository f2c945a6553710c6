/*
 * Three constants for a request: one still waiting, one granted, one refused.
 */
package com.zenmetor.managed.audit;

public enum RequestStatus {
    PENDING,
    APPROVED,
    DENIED
}
