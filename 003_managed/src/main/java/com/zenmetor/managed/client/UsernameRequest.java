/*
 * Jackson-bound holder whose only field is a username for requests.
 */
package com.zenmetor.managed.client;

import com.fasterxml.jackson.annotation.JsonProperty;

public class UsernameRequest
{
    @JsonProperty("username") public String username;
}
