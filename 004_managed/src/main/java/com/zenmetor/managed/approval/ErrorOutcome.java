/*
 * Outcome reporting an error as an HTTP status, a tag and a message; its fields are final, unlike
 * those of ChallengeFailure and FailureResult, and the package-private factory is its only entry
 * point.
 */
package com.zenmetor.managed.approval;

import jakarta.ws.rs.core.Response.Status;

public class ErrorOutcome implements Outcome {

    public final Status status;
    public final String tag;
    public final String message;

    private ErrorOutcome(Status status, String tag, String message) {
        this.status = status;
        this.tag = tag;
        this.message = message;
    }

    static ErrorOutcome with(Status status, String tag, String message) {
        ErrorOutcome outcome = new ErrorOutcome(status, tag, message);
        return outcome;
    }

}
