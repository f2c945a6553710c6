/*
 * Maps stored administrator directory settings to a nested JSON form of connection, search and
 * super-administrator group. fromAdministrationSettings returns an all-null form when the settings
 * are disabled. Otherwise it parses the stored certificate text, picks a transport subtype from
 * the transport type and a bind subtype from the bind type. It throws IllegalArgumentException for
 * any other value of either type, null included.
 */
package com.zenmetor.managed.dto;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.zenmetor.managed.certificates.CertificateParser;
import com.zenmetor.managed.certificates.PemWriter;
import com.zenmetor.managed.f.AdministratorSettings;

import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;
import java.util.stream.Collectors;

public class LdapSettings2 implements Form {

    public boolean enabled;
    public LdapConnection2 connection;
    public LdapSearch search;
    public SuperAdministratorGroup groups;

    @JsonCreator
    public LdapSettings2(@JsonProperty("enabled") boolean enabled,
                         @JsonProperty("connection") LdapConnection2 connection,
                         @JsonProperty("search") LdapSearch search,
                         @JsonProperty("groups") SuperAdministratorGroup groups) {
        this.enabled = enabled;
        this.connection = connection;
        this.search = search;
        this.groups = groups;
    }

    public static LdapSettings2 fromAdministrationSettings(final AdministratorSettings settings, final Instant currentDate, final TimeZone userTimeZone) {
        if (!settings.isEnabled) {
            return new LdapSettings2(false, null, null, null);
        }

        LdapTransport2 transport = null;
        // certificates is split on newlines, blank lines are dropped, and each remaining line is
        // parsed as one certificate. For "A\n\nB" the empty middle piece is skipped, giving two
        // certificates. The cast fails if a parsed object is not an X509Certificate.
        final List<X509Certificate> certs = settings.certificates != null
                ? Arrays.stream(settings.certificates.split("\n"))
                    .filter(s -> !s.isBlank())
                    .map((s) -> new CertificateParser().parse(s))
                    .map(X509Certificate.class::cast)
                    .collect(Collectors.toList()) : List.of();
        // pemList and certInfo are built from the same list in the same order, so index i of each
        // describes the same certificate.
        final List<String> pemList = certs.stream().map(it -> new PemWriter().encodeCertificate(it)).collect(Collectors.toList());
        final List<CertificateInfo> certInfo = certs.stream().map(it -> CertificateInfo.fromX509Certificate(it, currentDate, userTimeZone)).collect(Collectors.toList());
        // A null flag is treated as false.
        final Boolean useSystem = settings.useSystemCertificates != null ? settings.useSystemCertificates : false;
        if (settings.transportType == AdministratorSettings.ConnectionTransportType.LDAP) {
            // The plain transport takes no certificates, so this branch drops the lists parsed
            // above.
            transport = new LdapPlainTransport();
        } else if (settings.transportType == AdministratorSettings.ConnectionTransportType.LDAPS) {
            transport = new LdapsTransport2(useSystem, pemList, certInfo);
        } else if (settings.transportType == AdministratorSettings.ConnectionTransportType.LDAP_STARTTLS) {
            transport = new LdapStartTlsTransport(useSystem, pemList, certInfo);
        } else {
            throw new IllegalArgumentException();
        }
        LdapBind bind = null;
        if (settings.bindType == AdministratorSettings.SearchBindType.CREDENTIALS) {
            bind = new CredentialsBind2(settings.bindDn);
        } else if (settings.bindType == AdministratorSettings.SearchBindType.ANONYMOUS) {
            bind = new AnonymousBind2();
        } else {
            throw new IllegalArgumentException();
        }
        return new LdapSettings2(true,
                new LdapConnection2(settings.host, settings.port, transport),
                new LdapSearch(bind, settings.baseDn, settings.usernameAttribute, settings.filter), new SuperAdministratorGroup(settings.superAdministratorGroupDn));
    }
}
