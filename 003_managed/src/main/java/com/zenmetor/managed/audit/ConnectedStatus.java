/*
 * The enrollment status that JSON names CONNECTED; it adds no fields.
 */
package com.zenmetor.managed.audit;

public final class ConnectedStatus extends EnrollmentStatus {
}
