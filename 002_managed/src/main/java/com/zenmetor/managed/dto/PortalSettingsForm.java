/*
 * Converts stored enrollment-portal settings into a nested form object, and Jackson builds the
 * same shape from JSON through the annotated constructor. The constructor copies each property and
 * turns the expiration enum into its name string. fromEnrollmentPortalSettings fills the nested
 * DTOs from the flat stored fields. When the portal and first-factor authentication are both on,
 * it parses newline-separated stored certificates into PEM strings and certificate summaries and
 * picks a transport and bind method from stored enums. A disabled portal yields a form with every
 * field false or null.
 */
package com.zenmetor.managed.dto;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.zenmetor.managed.f.EnrollmentPortalSettings;
import com.zenmetor.managed.certificates.CertificateParser;
import com.zenmetor.managed.certificates.PemWriter;

import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;
import java.util.stream.Collectors;

public class PortalSettingsForm implements Form {
    public boolean enabled;

    // Email

    /**
     * {@link EnrollmentPortalSettings#emailEnabled}.
     */
    public boolean emailEnabled;


    // Self enrollment

    /**
     * {@link EnrollmentPortalSettings#expirationInDays}.
     */
    public String expirationInDays;

    /**
     * {@link EnrollmentPortalSettings#selfEnrollmentEnabled}.
     */
    public boolean selfEnrollmentEnabled;

    /**
     * {@link EnrollmentPortalSettings#selfEnrollmentOverrideEnabled}.
     */
    public boolean selfEnrollmentOverrideEnabled;

    // LDAP authentication

    public boolean firstFactorAuthenticationEnabled;

    // Authentication methods

    public AuthenticationSettingsDto authentication;

    /**
     * Filled by splitting the stored comma-separated string, or null when nothing is stored.
     */
    public List<String> localeLanguageTags;

    public EmailSettings email;

    public HttpEndpointDto http;

    /**
     * Null unless the portal and first-factor authentication are both enabled.
     */
    public LdapSettingsDto ldap;

    /**
     * Jackson creates the form only through this constructor, so each JsonProperty name must match
     * its JSON key; under default settings missing booleans arrive as false and missing objects as
     * null.
     */
    @JsonCreator
    public PortalSettingsForm(
            @JsonProperty("enabled") final boolean enabled,
            @JsonProperty("emailEnabled") final boolean emailEnabled,
            @JsonProperty("expirationInDays") final EnrollmentPortalSettings.ExpirationInDays expirationInDays,
            @JsonProperty("selfEnrollmentEnabled") final boolean selfEnrollmentEnabled,
            @JsonProperty("selfEnrollmentOverrideEnabled") final boolean selfEnrollmentOverrideEnabled,
            @JsonProperty("firstFactorAuthenticationEnabled") final boolean firstFactorAuthenticationEnabled,
            @JsonProperty("authentication") final AuthenticationSettingsDto authentication,
            @JsonProperty("localeLanguageTags") final List<String> localeLanguageTags,
            @JsonProperty("email") final EmailSettings email,
            @JsonProperty("http") final HttpEndpointDto http,
            @JsonProperty("ldap") final LdapSettingsDto ldap) {
        this.enabled = enabled;
        this.emailEnabled = emailEnabled;
        // Keeps the enum's constant name rather than the enum, and keeps null when no expiration
        // was given.
        this.expirationInDays = expirationInDays == null ? null : expirationInDays.name();
        this.selfEnrollmentEnabled = selfEnrollmentEnabled;
        this.selfEnrollmentOverrideEnabled = selfEnrollmentOverrideEnabled;
        this.firstFactorAuthenticationEnabled = firstFactorAuthenticationEnabled;
        this.authentication = authentication;
        this.localeLanguageTags = localeLanguageTags;
        this.email = email;
        this.http = http;
        this.ldap = ldap;
    }

    /**
     * The instant and timezone are used only for certificate summaries; throws
     * IllegalArgumentException when first-factor authentication is on and the transport or bind
     * type is null or unmatched.
     */
    public static PortalSettingsForm fromEnrollmentPortalSettings(final EnrollmentPortalSettings enrollmentPortalSettings, final Instant instant, final TimeZone timezone) {
        // When disabled, every stored value is ignored and the fallback at the end is returned.
        if (enrollmentPortalSettings.enabled) {
            LdapSettingsDto ldapSettings = null;
            // LDAP details are built only with first-factor authentication on; otherwise ldap
            // stays null.
            if (enrollmentPortalSettings.firstFactorAuthenticationEnabled) {
                // Starts empty so missing certificates give empty PEM and summary lists instead of
                // null.
                var ldapCertificatesBuilder = List.<X509Certificate>of();
                if (enrollmentPortalSettings.ldapCertificates != null) {
                    // Parses one certificate per line, skipping blank lines, so "A\n\nB\n" gives
                    // two parses; a parse result that is not an X509Certificate makes the cast
                    // throw ClassCastException.
                    ldapCertificatesBuilder = Arrays.stream(enrollmentPortalSettings.ldapCertificates.split("\n"))
                            .filter(line -> !line.isBlank())
                            .map(line -> new CertificateParser().parse(line))
                            .map(X509Certificate.class::cast)
                            .collect(Collectors.toList());
                }

                // Both lists keep the same certificate order, so entry i of the PEM list and of
                // the summaries describe the same certificate.
                final var ldapCertificates = ldapCertificatesBuilder.stream()
                        .map(x509Certificate -> new PemWriter().encodeCertificate(x509Certificate))
                        .collect(Collectors.toList());
                // Passes the supplied instant and timezone unchanged to CertificateInfo for each
                // certificate.
                final var certificates = ldapCertificatesBuilder.stream()
                        .map(x509Certificate -> CertificateInfo.fromX509Certificate(x509Certificate, instant, timezone))
                        .collect(Collectors.toList());

                // A null stored flag counts as false, which also avoids unboxing a null Boolean.
                final var useSystemCertificates = enrollmentPortalSettings.ldapUseSystemCertificates != null && enrollmentPortalSettings.ldapUseSystemCertificates;

                final Transport transport;
                // Plain LDAP takes no certificate data; LDAPS and StartTLS both get the
                // system-certificate flag, the PEM strings and the summaries.
                if (enrollmentPortalSettings.ldapTransportType == EnrollmentPortalSettings.ConnectionTransportType.LDAP) {
                    transport = new PlainLdapTransport();
                } else if (enrollmentPortalSettings.ldapTransportType == EnrollmentPortalSettings.ConnectionTransportType.LDAPS) {
                    transport = new LdapsTransport(useSystemCertificates, ldapCertificates, certificates);
                } else if (enrollmentPortalSettings.ldapTransportType == EnrollmentPortalSettings.ConnectionTransportType.LDAP_STARTTLS) {
                    transport = new StartTlsTransport(useSystemCertificates, ldapCertificates, certificates);
                } else {
                    // A null or other transport type throws instead of producing a form without a
                    // transport.
                    throw new IllegalArgumentException();
                }

                final BindMethod bindMethod;
                // CredentialsBind receives only the stored bind DN.
                if (enrollmentPortalSettings.ldapBindType == EnrollmentPortalSettings.SearchBindType.CREDENTIALS) {
                    bindMethod = new CredentialsBind(enrollmentPortalSettings.ldapBindDn);
                } else if (enrollmentPortalSettings.ldapBindType == EnrollmentPortalSettings.SearchBindType.ANONYMOUS) {
                    bindMethod = new AnonymousBind();
                } else {
                    // A null or unmatched bind type also throws.
                    throw new IllegalArgumentException();
                }

                // Combines the bind method and search attributes with host, port and transport
                // into the ldap section.
                ldapSettings = new LdapSettingsDto(
                        new LdapConfig(
                                bindMethod,
                                enrollmentPortalSettings.ldapBaseDn,
                                enrollmentPortalSettings.ldapUsernameAttribute,
                                enrollmentPortalSettings.ldapNameAttribute,
                                enrollmentPortalSettings.ldapEmailAttribute,
                                enrollmentPortalSettings.ldapFilter
                        ),
                        new LdapServer(
                                enrollmentPortalSettings.ldapHost,
                                enrollmentPortalSettings.ldapPort,
                                transport
                        )
                );
            }

            // Enabled is fixed to true; authentication, email and http sections are always built
            // even when their stored values are null. Language tags split on commas without
            // trimming, e.g. "en, fr" gives "en" and " fr", while a null or empty string gives
            // null.
            return new PortalSettingsForm(
                    true,
                    enrollmentPortalSettings.emailEnabled,
                    enrollmentPortalSettings.expirationInDays,
                    enrollmentPortalSettings.selfEnrollmentEnabled,
                    enrollmentPortalSettings.selfEnrollmentOverrideEnabled,
                    enrollmentPortalSettings.firstFactorAuthenticationEnabled,
                    new AuthenticationSettingsDto(
                            enrollmentPortalSettings.softwareTokenEnabled,
                            enrollmentPortalSettings.passcodeGridEnabled,
                            enrollmentPortalSettings.passcodeGridExpiration == null ? null : enrollmentPortalSettings.passcodeGridExpiration.name(),
                            enrollmentPortalSettings.u2fTokenEnabled,
                            enrollmentPortalSettings.authenticationClientEnabled
                    ),
                    enrollmentPortalSettings.localeLanguageTags != null && !enrollmentPortalSettings.localeLanguageTags.isEmpty() ? List.of(enrollmentPortalSettings.localeLanguageTags.split(",")) : null,
                    new EmailSettings(enrollmentPortalSettings.emailSubject, enrollmentPortalSettings.emailBody),
                    new HttpEndpointDto(enrollmentPortalSettings.httpScheme, enrollmentPortalSettings.httpHost, enrollmentPortalSettings.httpPort),
                    ldapSettings
            );
        }
        // Disabled portal: all booleans false and every object, list and string null, including
        // authentication.
        return new PortalSettingsForm(false, false, null, false, false, false, null, null, null, null, null);
    }


}
