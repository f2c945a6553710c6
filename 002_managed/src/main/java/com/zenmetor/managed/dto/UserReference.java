/*
 * Record with a user's id and username under fixed JSON keys.
 */
package com.zenmetor.managed.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

public record UserReference(
        @JsonProperty("id") String id,
        @JsonProperty("username") String username) {
}
