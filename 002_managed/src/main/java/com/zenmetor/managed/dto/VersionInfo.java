/*
 * Reports a version string as JSON. The "version" key is written even when the value is null.
 */
package com.zenmetor.managed.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

public class VersionInfo implements Form {

    @JsonInclude
    public String version;

    public VersionInfo(@JsonProperty("version") String version) {
        this.version = version;
    }
}
