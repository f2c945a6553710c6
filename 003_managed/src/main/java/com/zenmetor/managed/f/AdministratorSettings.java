/*
 * Holds the directory connection and search settings used for administrator sign-in: host, port,
 * transport, certificates, bind mode and credentials, base DN, username attribute, filter and
 * super-administrator group. The two nested enums are stored by name.
 */
package com.zenmetor.managed.f;

import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;

import java.time.Instant;

@Entity
public class AdministratorSettings extends ManagedEntity {

    /**
     * Boxed Boolean, like port and useSystemCertificates, so each can be null when unset.
     */
    public Boolean isEnabled;

    public String host;
    public Integer port;

    @Enumerated(EnumType.STRING)
    public ConnectionTransportType transportType;

    public String certificates;
    public Boolean useSystemCertificates;

    @Enumerated(EnumType.STRING)
    public SearchBindType bindType;

    /**
     * Goes with bindType CREDENTIALS; this class does not clear it for ANONYMOUS.
     */
    public String bindDn;
    public String bindPassword;

    public String baseDn;
    public String usernameAttribute;
    public String filter;
    public String superAdministratorGroupDn;

    public AdministratorSettings() {
    }
    
    public AdministratorSettings(String id, Instant tsCreated) {
        super(id, tsCreated);
    }

    public enum ConnectionTransportType {
        LDAP,
        LDAPS,
        LDAP_STARTTLS
    }

    public enum SearchBindType {
        CREDENTIALS,
        ANONYMOUS
    }

}
