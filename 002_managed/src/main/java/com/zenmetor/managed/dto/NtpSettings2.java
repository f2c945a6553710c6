/*
 * Holds the NTP on-off flag and the server list.
 */
package com.zenmetor.managed.dto;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class NtpSettings2 implements Form {

    @JsonProperty
    public Boolean enabled;

    @JsonProperty
    public List<String> servers;

    /**
     * The parameter is a primitive boolean stored into a Boolean field, so the field is never null
     * after construction.
     */
    @JsonCreator
    public NtpSettings2(@JsonProperty("enabled") boolean enabled, @JsonProperty("servers") List<String> servers) {
        this.enabled = enabled;
        this.servers = servers;
    }
}
