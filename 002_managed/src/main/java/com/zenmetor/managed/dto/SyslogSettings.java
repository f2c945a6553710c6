/*
 * Holds syslog forwarding settings; only the host has a field rule, and a class-level rule runs
 * under SyslogChecks.
 */
package com.zenmetor.managed.dto;

import com.zenmetor.managed.app.web.dto.groups.SyslogChecks;
import com.zenmetor.managed.validation.ValidHost;
import com.zenmetor.managed.app.web.dto.validation.ValidSyslogSettings;

@ValidSyslogSettings(groups = SyslogChecks.class)
public class SyslogSettings {

    public boolean syslogEnabled;
    public String retentionPolicy;

    @ValidHost(message = "Host must be a valid hostname or IPv4 address", groups = SyslogChecks.class)
    public String syslogHost;
    /**
     * Primitive int and boolean fields take their defaults, so an omitted port arrives as 0 and an
     * omitted flag as false.
     */
    public int syslogPort;
    public String syslogTransport;
    public String syslogFacility;

}
