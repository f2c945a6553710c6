/*
 * Failed challenge outcome holding an HTTP status, a tag and a message in public, mutable fields;
 * the factory is package-private and the constructor private, so only code in this package creates
 * one.
 */
package com.zenmetor.managed.approval;

import jakarta.ws.rs.core.Response.Status;

public class ChallengeFailure implements ChallengeOutcome {

    public Status status;
    public String tag;
    public String message;

    private ChallengeFailure(Status status, String tag, String message) {
        this.status = status;
        this.tag = tag;
        this.message = message;
    }

    static ChallengeFailure with(Status status, String tag, String message) {
        ChallengeFailure failure = new ChallengeFailure(status, tag, message);
        return failure;
    }

}
