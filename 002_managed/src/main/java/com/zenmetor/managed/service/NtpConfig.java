/*
 * Holds an enabled flag and a server list in final fields; the Boolean may be null, and the list
 * reference is stored and returned as given.
 */
package com.zenmetor.managed.service;

import java.util.List;

/** The appliance's time server settings. */
public class NtpConfig {
    private final Boolean enabled;
    private final List<String> servers;

    public NtpConfig(Boolean enabled, List<String> servers) {
        this.enabled = enabled;
        this.servers = servers;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public List<String> getServers() {
        return servers;
    }
}
