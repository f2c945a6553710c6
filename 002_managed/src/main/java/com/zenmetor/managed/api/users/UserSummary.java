/*
 * Jackson-serialized user row holding id, username, name and email, each under an identically
 * named JSON property.
 */
package com.zenmetor.managed.api.users;

import com.fasterxml.jackson.annotation.JsonProperty;

public record UserSummary(
        @JsonProperty("id") String id,
        @JsonProperty("username") String username,
        @JsonProperty("name") String name,
        @JsonProperty("email") String email) {
}
