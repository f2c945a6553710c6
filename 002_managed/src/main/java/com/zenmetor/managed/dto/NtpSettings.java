/*
 * Holds whether NTP is on and its server list, both required under NtpChecks, with each server
 * checked as a host and one class-level rule over the whole.
 */
package com.zenmetor.managed.dto;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.zenmetor.managed.app.web.dto.groups.NtpChecks;
import com.zenmetor.managed.validation.ValidHost;
import com.zenmetor.managed.app.web.dto.validation.ValidNtpSettings;

import jakarta.validation.constraints.NotNull;

import java.util.List;

@ValidNtpSettings(groups = NtpChecks.class)
public class NtpSettings {

    @JsonProperty
    @NotNull(message = "Enabled field is required", groups = NtpChecks.class)
    public Boolean enabled;

    @JsonProperty
    @NotNull(message = "Server list is required", groups = NtpChecks.class)
    public List<@ValidHost(message = "Server must be a valid hostname or IPv4 address", groups = NtpChecks.class) String> servers;

    @JsonCreator
    public NtpSettings(@JsonProperty("enabled") boolean enabled, @JsonProperty("servers") List<String> servers) {
        // The constructor takes a primitive boolean, so by default Jackson turns an omitted
        // enabled into false, and the NotNull on the Boolean field cannot fail for JSON input.
        this.enabled = enabled;
        this.servers = servers;
    }

}
