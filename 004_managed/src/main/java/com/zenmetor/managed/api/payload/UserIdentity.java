/*
 * Immutable pair of a user id and a username with fixed JSON names.
 */
package com.zenmetor.managed.api.payload;

import com.fasterxml.jackson.annotation.JsonProperty;

public record UserIdentity(@JsonProperty("id") String id, @JsonProperty("username") String username) {}
