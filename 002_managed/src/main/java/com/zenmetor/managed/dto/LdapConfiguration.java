/*
 * Form for LDAP administrator login: an enabled flag plus nested connection, search and group
 * settings, each validated recursively, with class-level checks in the LdapChecks and
 * CertificateChecks groups. updateAdministratorSettings writes this form into an
 * AdministratorSettings object in place. When disabled, it clears every field. Otherwise it maps
 * the transport subtype to a transport type, reformats PEM certificates and picks the bind mode.
 * It does nothing while LdapConnectionType's shared array is null.
 */
package com.zenmetor.managed.dto;

import com.zenmetor.managed.certificates.CertificateFormatter;
import com.zenmetor.managed.certificates.PemReader;
import com.zenmetor.managed.dto.groups.CertificateChecks;
import com.zenmetor.managed.dto.groups.LdapChecks;
import com.zenmetor.managed.dto.validation.ValidCertificateSettings;
import com.zenmetor.managed.dto.validation.ValidLdapConfiguration;
import com.zenmetor.managed.f.AdministratorSettings;

import jakarta.validation.Valid;

import java.security.cert.CertificateException;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

@ValidLdapConfiguration(groups = LdapChecks.class)
@ValidCertificateSettings(groups = CertificateChecks.class)
public class LdapConfiguration implements Form {
    public boolean enabled;
    @Valid public LdapConnection connection;
    @Valid public LdapSettings search;
    @Valid public SuperAdminRoleGroup groups;

    /**
     * When enabled, connection, search and groups must be non-null, since all three are
     * dereferenced.
     */
    public void updateAdministratorSettings(AdministratorSettings settings) {
        if (LdapConnectionType.getValues() == null) {
            return;
        }
        // Disabling wipes the stored host, credentials and certificates instead of keeping them
        // for a later re-enable.
        if (!enabled) {
            settings.isEnabled = false;
            settings.host = null;
            settings.port = null;
            settings.transportType = null;
            settings.certificates = null;
            settings.useSystemCertificates = null;
            settings.bindType = null;
            settings.bindDn = null;
            settings.bindPassword = null;
            settings.baseDn = null;
            settings.usernameAttribute = null;
            settings.filter = null;
            settings.superAdministratorGroupDn = null;
            return;
        }

        settings.isEnabled = true;
        settings.host = connection.host;
        settings.port = connection.port;
        // Cleared up front so that plain LDAP, or an empty certificate list, leaves no earlier
        // values behind.
        settings.certificates = null;
        settings.useSystemCertificates = null;

        List<String> certificates = null;
        Boolean useSystemCertificates = null;

        // The JSON type name picks the subtype, and the subtype decides the transport. Any subtype
        // other than PlainLdapTransport2 or CertificateConfig must be CertificateConfigV2 for the
        // cast to succeed.
        if (connection.transport instanceof PlainLdapTransport2) {
            settings.transportType = AdministratorSettings.ConnectionTransportType.LDAP;
        } else if (connection.transport instanceof CertificateConfig) {
            settings.transportType = AdministratorSettings.ConnectionTransportType.LDAPS;
            certificates = ((CertificateConfig) connection.transport).certificates;
            useSystemCertificates = ((CertificateConfig) connection.transport).useSystemCertificates;
        } else {
            settings.transportType = AdministratorSettings.ConnectionTransportType.LDAP_STARTTLS;
            certificates = ((CertificateConfigV2) connection.transport).certificates;
            useSystemCertificates = ((CertificateConfigV2) connection.transport).useSystemCertificates;
        }

        if (settings.transportType == AdministratorSettings.ConnectionTransportType.LDAPS
                || settings.transportType == AdministratorSettings.ConnectionTransportType.LDAP_STARTTLS) {
            // For LDAPS and STARTTLS a null flag counts as false; for plain LDAP,
            // useSystemCertificates stays null.
            boolean useSystem = false;
            if (useSystemCertificates != null) {
                useSystem = useSystemCertificates;
            }
            settings.useSystemCertificates = useSystem;
        }

        // One PEM entry may hold several certificates, so all of them are parsed, flattened in
        // order, formatted and joined with newlines. A CertificateException is rethrown wrapped in
        // a RuntimeException after the earlier fields have already been written.
        if (certificates != null && !certificates.isEmpty()) {
            PemReader parser = new PemReader();
            CertificateFormatter formatter = new CertificateFormatter();
            settings.certificates = certificates.stream()
                    .map(v -> {
                        try {
                            return parser.parseCertificates(v);
                        } catch (CertificateException e) {
                            throw new RuntimeException(e);
                        }
                    })
                    .flatMap(Collection::stream)
                    .collect(Collectors.toList())
                    .stream()
                    .map(formatter::format)
                    .collect(Collectors.joining("\n"));
        }

        if (search.bind instanceof BindCredentialsForm) {
            BindCredentialsForm credentials = (BindCredentialsForm) search.bind;
            settings.bindType = AdministratorSettings.SearchBindType.CREDENTIALS;
            settings.bindDn = credentials.dn;
            // A null password keeps the stored one, so leaving it out of the form preserves the
            // existing password.
            settings.bindPassword = credentials.password != null ? credentials.password : settings.bindPassword;
        } else {
            // Any bind that is not a BindCredentialsForm, including null, is treated as anonymous
            // and drops the stored DN and password.
            settings.bindType = AdministratorSettings.SearchBindType.ANONYMOUS;
            settings.bindDn = null;
            settings.bindPassword = null;
        }

        settings.baseDn = search.baseDn;
        settings.usernameAttribute = search.usernameAttribute;
        settings.filter = search.filter;

        settings.superAdministratorGroupDn = groups.superAdministrator;
    }
}
