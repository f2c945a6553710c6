/*
 * Token endpoint body whose fields serialize under the snake_case names access_token, token_type,
 * expires_in and id_token. expiresIn is a primitive, so an unset value is 0.
 */
package com.zenmetor.managed.web.api.payload;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.zenmetor.managed.api.payload.AuthenticationPayload;

/**
 * Body of the OAuth token endpoint response.
 */
public class TokenResponse implements AuthenticationPayload {
    @JsonProperty("access_token")
    public String accessToken;

    @JsonProperty("token_type")
    public String tokenType;

    @JsonProperty("expires_in")
    public int expiresIn;

    @JsonProperty("id_token")
    public String idToken;
}
