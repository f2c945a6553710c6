/*
 * An immutable EnrollmentStatus subtype that holds an id, an application id and a request token;
 * Jackson writes each under the JSON name given in its @JsonProperty.
 */
package com.zenmetor.managed.audit;

import com.fasterxml.jackson.annotation.JsonProperty;

public final class ApprovalUpdateMessage extends EnrollmentStatus {
    @JsonProperty("id") public final String id;
    @JsonProperty("applicationId") public final String applicationId;
    @JsonProperty("requestToken") public final String requestToken;

    public ApprovalUpdateMessage(String id, String applicationId, String requestToken) {
        this.id = id;
        this.applicationId = applicationId;
        this.requestToken = requestToken;
    }
}
