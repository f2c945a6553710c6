/*
 * Failed result holding an HTTP status, a tag and a message in public, mutable fields; it is built
 * only through the package-private factory because the constructor is private.
 */
package com.zenmetor.managed.approval;

import jakarta.ws.rs.core.Response.Status;

public class FailureResult implements Result {

    public Status status;
    public String tag;
    public String message;

    private FailureResult(Status status, String tag, String message) {
        this.status = status;
        this.tag = tag;
        this.message = message;
    }

    static FailureResult with(Status status, String tag, String message) {
        FailureResult result = new FailureResult(status, tag, message);
        return result;
    }

}
