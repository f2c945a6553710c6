/*
 * Translates two kinds of stored settings, administrator login and enrollment portal, into a
 * ConnectionConfig for an LDAP client. Both overloads follow the same sequence on a fresh
 * ConfigBuilder: host and port, then transport mode with certificate handling, then bind type with
 * credentials, then search attributes and filters, ending with build. The private helpers turn a
 * nullable flag into a boolean and turn newline-separated certificate text into parsed Certificate
 * objects.
 */
package com.zenmetor.managed.otp;

import com.zenmetor.managed.audit.AuthType;
import com.zenmetor.managed.audit.ConfigBuilder;
import com.zenmetor.managed.audit.ConnectionConfig;
import com.zenmetor.managed.audit.ConnectionMode;
import com.zenmetor.managed.f.AdministratorSettings;
import com.zenmetor.managed.f.EnrollmentPortalSettings;
import com.zenmetor.managed.certificates.CertificateParser;

import java.security.cert.Certificate;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public final class LdapOptionsMapper {
    private static final String superAdminGroupFormat = "".intern();
    private LdapOptionsMapper() {
        throw new AssertionError();
    }

    public static ConnectionConfig toLdapClientOptions(final AdministratorSettings settings) {
        final ConfigBuilder opts = ConfigBuilder.create();
        opts.setHostName(settings.host);
        opts.setPort(settings.port);
        // A null transport type makes this switch throw a NullPointerException. Only the two TLS
        // modes receive certificates and a validation flag, so plain LDAP leaves both unset here.
        switch (settings.transportType) {
            case LDAPS:
                opts.setConnectionMode(ConnectionMode.LDAPS);
                opts.setCertificates(decodeDerCertificates(settings.certificates));
                opts.setValidateCerts(useSystemCertificates(settings.useSystemCertificates));
                break;
            case LDAP_STARTTLS:
            	opts.setConnectionMode(ConnectionMode.LDAP_STARTTLS);
                opts.setCertificates(decodeDerCertificates(settings.certificates));
                opts.setValidateCerts(useSystemCertificates(settings.useSystemCertificates));
                break;
            case LDAP:
                opts.setConnectionMode(ConnectionMode.LDAP);
                break;
        }
        opts.setBindDn(settings.baseDn);
        // Username and password are set only for CREDENTIALS, and an anonymous bind passes
        // neither. As with the transport switch, a null bind type throws.
        switch (settings.bindType) {
            case CREDENTIALS:
                opts.setAuthType(AuthType.CREDENTIALS);
                opts.setUsername(settings.bindDn);
                opts.setPassword(settings.bindPassword);
                break;
            case ANONYMOUS:
                opts.setAuthType(AuthType.ANONYMOUS);
                break;
        }
        opts.setBaseDn(settings.usernameAttribute);
        opts.setUserFilter(settings.filter);
        // The super administrator group DN is substituted into superAdminGroupFormat to form the
        // group filter; the enrollment portal mapping sets no group filter at all.
        opts.setGroupFilter(String.format(superAdminGroupFormat, settings.superAdministratorGroupDn));
        return opts.build();
    }

    public static ConnectionConfig toLdapClientOptions(final EnrollmentPortalSettings settings) {
        final ConfigBuilder opts = ConfigBuilder.create();
        opts.setHostName(settings.ldapHost);
        opts.setPort(settings.ldapPort);
        switch (settings.ldapTransportType) {
            case LDAPS:
                opts.setConnectionMode(ConnectionMode.LDAPS);
                opts.setCertificates(decodeDerCertificates(settings.ldapCertificates));
                opts.setValidateCerts(useSystemCertificates(settings.ldapUseSystemCertificates));
                break;
            case LDAP_STARTTLS:
            	opts.setConnectionMode(ConnectionMode.LDAP_STARTTLS);
                opts.setCertificates(decodeDerCertificates(settings.ldapCertificates));
                opts.setValidateCerts(useSystemCertificates(settings.ldapUseSystemCertificates));
                break;
            case LDAP:
                opts.setConnectionMode(ConnectionMode.LDAP);
                break;
        }
        opts.setBindDn(settings.ldapBaseDn);
        switch (settings.ldapBindType) {
            case CREDENTIALS:
                opts.setAuthType(AuthType.CREDENTIALS);
                opts.setUsername(settings.ldapBindDn);
                opts.setPassword(settings.ldapBindPassword);
                break;
            case ANONYMOUS:
                opts.setAuthType(AuthType.ANONYMOUS);
                break;
        }
        opts.setBaseDn(settings.ldapUsernameAttribute);
        opts.setUserFilter(settings.ldapFilter);

        // The id and email attributes are mapped only when self-enrollment is on; otherwise this
        // method never sets them on the builder.
        if (settings.selfEnrollmentEnabled) {
            opts.setIdAttribute(settings.ldapNameAttribute);
            opts.setEmailAttribute(settings.ldapEmailAttribute);
        }

        return opts.build();
    }

    /**
     * A missing flag counts as false, which avoids the NullPointerException that unboxing null
     * would raise.
     */
    private static boolean useSystemCertificates(Boolean useSystemCertificates) {
        if (useSystemCertificates != null) {
            return useSystemCertificates;
        }
        return false;
    }

    /**
     * Each non-blank line is parsed as one certificate, so every certificate must sit on a single
     * line. For lines A, blank, B with a trailing newline, the split yields A, an empty string and
     * B, the empty one is dropped, and two certificates come back. Null input gives an empty list
     * rather than an error.
     */
    private static List<Certificate> decodeDerCertificates(String certificates) {
        if (certificates == null)
            return List.of();

        final CertificateParser parser = new CertificateParser();
        return Arrays
            .stream(certificates.split("\n"))
            .filter(cert -> !cert.isBlank())
            .map(cert -> parser.parse(cert))
            .collect(Collectors.toList());
    }
}
