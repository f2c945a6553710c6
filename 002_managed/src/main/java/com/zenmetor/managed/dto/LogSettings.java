/*
 * An all-arguments DTO holding the retention policy, the syslog target and whether syslog is
 * available. The ALWAYS inclusion makes Jackson write every field, including nulls.
 */
package com.zenmetor.managed.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * The stored log settings as the log settings form shows them.
 */
@JsonInclude(value = JsonInclude.Include.ALWAYS)
public class LogSettings implements Form {
    public boolean syslogAvailable;
    public String retentionPolicy;
    public boolean syslogEnabled;
    public String syslogHost;
    /**
     * Integer rather than int, so an unset port is written as null instead of 0.
     */
    public Integer syslogPort;
    public String syslogTransport;
    public String syslogFacility;

    public LogSettings(boolean syslogAvailable, String retentionPolicy, boolean syslogEnabled, String syslogHost,
                       Integer syslogPort, String syslogTransport, String syslogFacility) {
        this.syslogAvailable = syslogAvailable;
        this.retentionPolicy = retentionPolicy;
        this.syslogEnabled = syslogEnabled;
        this.syslogHost = syslogHost;
        this.syslogPort = syslogPort;
        this.syslogTransport = syslogTransport;
        this.syslogFacility = syslogFacility;
    }
}
