/*
 * Collects every setup section's DTO into one response object. The caller builds each section
 * first and passes them to the constructor in declared order. The constructor fills thirteen of
 * the sixteen fields; the rest stay null until assigned.
 */
package com.zenmetor.managed.dto;

import com.zenmetor.managed.app.api.dto.EnrollmentPortalSummary;
import com.zenmetor.managed.app.api.dto.LicenseSettings;

import java.util.List;

/**
 * All setup settings in one body (GET /setup/settings).
 */
public class ManagedConfiguration implements Form {

    public CertificateList ssl;
    public TimeZoneSettings timeZone;
    public EmailSettings2 smtp;
    public LogSettings logs;
    public LicenseSettings license;
    public LdapSettings2 administrators;
    public EnrollmentPortalSummary enrollmentPortal;
    public UserLanguage userLanguage;
    public OrganizationInfo organization;
    public UsernameNormalization usernameNormalization;
    public WebAuthnSettings u2f;
    /**
     * serverCertificates comes before trustedCertificates in the constructor. Both are
     * List<CertificateInfo>, so the compiler cannot catch them being swapped.
     */
    public List<CertificateInfo> serverCertificates;
    public List<CertificateInfo> trustedCertificates;
    /**
     * tokenDriftTolerance, hotpLookAheadWindow and loginControls are not constructor arguments, so
     * they stay null unless a caller sets them after construction.
     */
    public TotpSettings tokenDriftTolerance;
    public HotpWindowSettings hotpLookAheadWindow;
    public LockoutSettings loginControls;

    public ManagedConfiguration(CertificateList ssl, TimeZoneSettings timeZone, EmailSettings2 smtp, LogSettings logs,
                                LicenseSettings license, LdapSettings2 administrators, EnrollmentPortalSummary enrollmentPortal,
                                UserLanguage userLanguage, OrganizationInfo organization, UsernameNormalization usernameNormalization,
                                WebAuthnSettings u2f, List<CertificateInfo> serverCertificates, List<CertificateInfo> trustedCertificates) {
        this.ssl = ssl;
        this.timeZone = timeZone;
        this.smtp = smtp;
        this.logs = logs;
        this.license = license;
        this.administrators = administrators;
        this.enrollmentPortal = enrollmentPortal;
        this.userLanguage = userLanguage;
        this.organization = organization;
        this.usernameNormalization = usernameNormalization;
        this.u2f = u2f;
        this.serverCertificates = serverCertificates;
        this.trustedCertificates = trustedCertificates;
    }
}
