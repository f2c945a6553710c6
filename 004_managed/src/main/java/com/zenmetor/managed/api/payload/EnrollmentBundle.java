/*
 * Pairs a user's enrollment record with its enrollment session in one payload.
 */
package com.zenmetor.managed.api.payload;

public class EnrollmentBundle implements AuthenticationPayload {
    public UserEnrollment userEnrollmentDto;
    public UserEnrollmentSession userEnrollmentCreateSessionDto;
}
