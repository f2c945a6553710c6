/*
 * An immutable record that Jackson reads and writes as id and name.
 */
package com.zenmetor.managed.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

public record GroupRef(
        @JsonProperty("id") String id,
        @JsonProperty("name") String name) {
}
