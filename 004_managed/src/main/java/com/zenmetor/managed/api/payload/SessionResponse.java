/*
 * A plain response holding a session identifier and its state, both as public mutable fields.
 */
package com.zenmetor.managed.api.payload;

public class SessionResponse implements AuthenticationPayload {
    public String sessionId;
    public String state;

    public SessionResponse(String sessionId, String state) {
        this.sessionId = sessionId;
        this.state = state;
    }
}
