/*
 * Outcome carrying a session id and a session state as final strings; the private constructor
 * leaves the package-private factory as the only way to build one.
 */
package com.zenmetor.managed.approval;

public class SessionOutcome implements Outcome {

    public final String sessionId;
    public final String sessionState;

    private SessionOutcome(String sessionId, String sessionState) {
        this.sessionId = sessionId;
        this.sessionState = sessionState;
    }

    static SessionOutcome with(String sessionId, String sessionState) {
        SessionOutcome outcome = new SessionOutcome(sessionId, sessionState);
        return outcome;
    }

}
