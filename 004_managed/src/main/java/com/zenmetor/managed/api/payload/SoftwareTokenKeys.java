/*
 * Immutable pair of a software token key and its salt, with fixed JSON property names.
 */
package com.zenmetor.managed.api.payload;

import com.fasterxml.jackson.annotation.JsonProperty;

public record SoftwareTokenKeys(@JsonProperty("softwareTokenKey") String softwareTokenKey, @JsonProperty("softwareTokenKeySalt") String softwareTokenKeySalt) {}
