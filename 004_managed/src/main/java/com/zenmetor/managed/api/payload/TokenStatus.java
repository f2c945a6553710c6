/*
 * Immutable snapshot of a user's software and hardware token state: whether each exists, its seed,
 * and its last login time counted in steps. The hardware token also carries its step length in
 * seconds and its type, and every component has a fixed JSON name.
 */
package com.zenmetor.managed.api.payload;

import com.fasterxml.jackson.annotation.JsonProperty;

public record TokenStatus(
    @JsonProperty("username") String username,
    @JsonProperty("hasSoftwareToken") boolean hasSoftwareToken,
    @JsonProperty("softwareTokenSeed") String softwareTokenSeed,
    @JsonProperty("softwareTokenLastLoginTimeInSteps") long softwareTokenLastLoginTimeInSteps,
    @JsonProperty("hasHardwareToken") boolean hasHardwareToken,
    @JsonProperty("hardwareTokenSeed") String hardwareTokenSeed,
    @JsonProperty("hardwareTokenLastLoginTimeInSteps") long hardwareTokenLastLoginTimeInSteps,
    @JsonProperty("hardwareTokenTimeStepInSeconds") int hardwareTokenTimeStepInSeconds,
    @JsonProperty("hardwareTokenType") String hardwareTokenType
) {}
