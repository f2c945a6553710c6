/*
 * Record pairing a user's id and username with a list of grantedThrough strings, each under a
 * fixed JSON key.
 */
package com.zenmetor.managed.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public record UserGrantDetail(
        @JsonProperty("id") String id,
        @JsonProperty("username") String username,
        @JsonProperty("grantedThrough") List<String> grantedThrough) {
}
