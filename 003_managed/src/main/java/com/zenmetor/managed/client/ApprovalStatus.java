/*
 * Jackson-bound holder for one approval entry: its id, a username, and an int time since approval.
 */
package com.zenmetor.managed.client;

import com.fasterxml.jackson.annotation.JsonProperty;

public class ApprovalStatus
{
    @JsonProperty("id") public String id;
    @JsonProperty("username") public String username;
    @JsonProperty("timeSinceApproval") public int timeSinceApproval;
}
