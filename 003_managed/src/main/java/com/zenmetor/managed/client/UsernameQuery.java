/*
 * Jackson-bound holder whose only field is a username for queries.
 */
package com.zenmetor.managed.client;

import com.fasterxml.jackson.annotation.JsonProperty;

public class UsernameQuery {
    @JsonProperty("username") public String username;
}
