/*
 * Jackson-bound holder pairing an id with a request token string.
 */
package com.zenmetor.managed.client;

import com.fasterxml.jackson.annotation.JsonProperty;

public class TokenRequest
{
    @JsonProperty("id") public String id;
    @JsonProperty("requestToken") public String requestToken;
}
