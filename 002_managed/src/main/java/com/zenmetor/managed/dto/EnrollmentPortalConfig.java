/*
 * Binds the enrollment portal form and copies it onto an EnrollmentPortalSettings object, which
 * updateEnrollmentPortalSettings changes in place. Nested authentication, ldap, email and http
 * parts are validated in cascade through @Valid, and the class-level checks run in the FieldChecks
 * and PortalChecks groups. When the portal is disabled, every setting is reset to false or null.
 * When it is enabled, authentication, locale and HTTP values are always copied, while the LDAP and
 * email sections are copied or cleared according to their own flags. The update dereferences the
 * nested objects without null checks, so validation has to run before it.
 */
package com.zenmetor.managed.dto;

import com.zenmetor.managed.validation.EnrollmentPortalValid;
import com.zenmetor.managed.validation.ValidLdapEnrollment;
import com.zenmetor.managed.dto.groups.FieldChecks;
import com.zenmetor.managed.dto.groups.PortalChecks;
import com.zenmetor.managed.f.EnrollmentPortalSettings;
import com.zenmetor.managed.f.EnrollmentPortalSettings.ConnectionTransportType;
import com.zenmetor.managed.f.EnrollmentPortalSettings.ExpirationInDays;
import com.zenmetor.managed.f.EnrollmentPortalSettings.HttpSchemes;
import com.zenmetor.managed.f.EnrollmentPortalSettings.PasscodeGridExpiration;
import com.zenmetor.managed.f.EnrollmentPortalSettings.SearchBindType;
import com.zenmetor.managed.certificates.CertificateFormatter;
import com.zenmetor.managed.certificates.PemReader;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

import java.security.cert.CertificateException;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

@ValidLdapEnrollment(groups = FieldChecks.class)
@EnrollmentPortalValid(groups = PortalChecks.class)
public class EnrollmentPortalConfig implements Form {
	/**
	 * The enabled flag gates every other value: emailEnabled and selfEnrollmentEnabled take effect
	 * only when it is true, and selfEnrollmentOverrideEnabled is kept only when
	 * selfEnrollmentEnabled is also true.
	 */
	public boolean enabled, emailEnabled, selfEnrollmentEnabled, selfEnrollmentOverrideEnabled;
	@NotNull(message = "Expiration day is required")
	public String expirationInDays;
	@Valid
	public AuthenticationConfig authentication;
	/**
	 * A null or empty list falls back to EnrollmentPortalSettings.DEFAULT_LOCALES; either way the
	 * tags are stored as one comma-joined string.
	 */
	public List<String> localeLanguageTags;
	@NotNull(message = "Yes/No is required for the first authentication enabled field")
	public boolean firstFactorAuthenticationEnabled;
	@Valid
	public LdapConfig2 ldap;
	@Valid
	public EmailConfig email;
	@Valid
	public HttpConfig http;
	private static ApiResponse[] cache;

	static {
		var cache = EnrollmentPortalConfig.getCache();
		if (cache == null) {
			EnrollmentPortalConfig.setCache(new ApiResponse[5]);
		}
	}

	/**
	 * Writes this form onto the given settings in place and returns nothing. A section that is
	 * switched off has its stored fields cleared, so values from an earlier save do not survive.
	 * If LdapConnectionType.getValues() is null, the method returns before any field is touched.
	 */
	public void updateEnrollmentPortalSettings(EnrollmentPortalSettings enrollmentPortalSettings) {
		var redis = LdapConnectionType.getValues();

		if (redis == null) {
			return;
		}

		if (enabled) {
			enrollmentPortalSettings.enabled = true;
			enrollmentPortalSettings.softwareTokenEnabled = authentication.softwareTokenEnabled;
			enrollmentPortalSettings.passcodeGridEnabled = authentication.passcodeGridEnabled;
			var gridExpiration = authentication.passcodeGridExpiration;
			enrollmentPortalSettings.passcodeGridExpiration = PasscodeGridExpiration.fromString(gridExpiration);
			enrollmentPortalSettings.u2fTokenEnabled = authentication.u2fTokenEnabled;
			enrollmentPortalSettings.authenticationClientEnabled = authentication.authenticationClientEnabled;
			String locales;
			// For example, the tags ["en", "fr"] become "en,fr".
			if (this.localeLanguageTags != null && !this.localeLanguageTags.isEmpty()) {
				locales = String.join(",", this.localeLanguageTags);
			} else {
				locales = String.join(",", EnrollmentPortalSettings.DEFAULT_LOCALES);
			}
			enrollmentPortalSettings.localeLanguageTags = locales;

			// http.scheme holds the enum name stored by HttpConfig, so converting it back gives
			// the scheme that was submitted.
			enrollmentPortalSettings.httpScheme = HttpSchemes.fromString(http.scheme);
			enrollmentPortalSettings.httpPort = http.port;
			enrollmentPortalSettings.httpHost = http.host;
			enrollmentPortalSettings.firstFactorAuthenticationEnabled = firstFactorAuthenticationEnabled;
			// These stay null for plain LDAP and are filled only by the two TLS transport types.
			List<String> certificates = null;
			Boolean useSystemCertificates = null;
			if (firstFactorAuthenticationEnabled) {
				enrollmentPortalSettings.ldapHost = ldap.connection.host;
				enrollmentPortalSettings.ldapPort = ldap.connection.port;
				// Both fields are reset first so that switching to plain LDAP drops the
				// certificates stored from an earlier TLS setup.
				enrollmentPortalSettings.ldapCertificates = null;
				enrollmentPortalSettings.ldapUseSystemCertificates = null;
				// The transport type is chosen by the runtime class: DefaultModel gives LDAP,
				// CertificateTrustSettings gives LDAPS, and any other object is cast to
				// CertificateTrustConfig for STARTTLS, which throws ClassCastException if it is
				// some other subtype.
				if (ldap.connection.transport instanceof DefaultModel) {
					enrollmentPortalSettings.ldapTransportType = ConnectionTransportType.LDAP;
				} else if (ldap.connection.transport instanceof CertificateTrustSettings) {
					enrollmentPortalSettings.ldapTransportType = ConnectionTransportType.LDAPS;
					certificates = ((CertificateTrustSettings) ldap.connection.transport).certificates;
					useSystemCertificates = ((CertificateTrustSettings) ldap.connection.transport).useSystemCertificates;
				} else {
					enrollmentPortalSettings.ldapTransportType = ConnectionTransportType.LDAP_STARTTLS;
					certificates = ((CertificateTrustConfig) ldap.connection.transport).certificates;
					useSystemCertificates = ((CertificateTrustConfig) ldap.connection.transport).useSystemCertificates;
				}

				// For either TLS type, a null useSystemCertificates is stored as false; plain LDAP
				// keeps null.
				if (enrollmentPortalSettings.ldapTransportType == ConnectionTransportType.LDAPS
						|| enrollmentPortalSettings.ldapTransportType == ConnectionTransportType.LDAP_STARTTLS) {
					enrollmentPortalSettings.ldapUseSystemCertificates = useSystemCertificates != null
							&& useSystemCertificates;
				}

				// One submitted string may hold several PEM certificates, so each is parsed into a
				// list and the lists are flattened before formatting. For example, inputs holding
				// 2 and 1 certificates give three formatted entries joined by "\n". A
				// CertificateException is rethrown unchecked and aborts the update after earlier
				// fields have already been written.
				if (certificates != null && !certificates.isEmpty()) {
					// Parse certificates
					final PemReader certificateParser = new PemReader();
					final CertificateFormatter certificateFormatter = new CertificateFormatter();
					enrollmentPortalSettings.ldapCertificates = certificates
							.stream()
							.map(c -> {
								try {
									return certificateParser.parseCertificates(c);
								} catch (CertificateException e) {
									throw new RuntimeException(e);
								}
							})
							.flatMap(Collection::stream)
							.collect(Collectors.toList())
							.stream()
							.map(certificateFormatter::format)
							.collect(Collectors.joining("\n"));
				}

				// A credentials bind copies its DN and password; any other bind is treated as
				// anonymous and clears both.
				if (ldap.search.bind instanceof LdapCredentialsBind) {
					enrollmentPortalSettings.ldapBindType = SearchBindType.CREDENTIALS;
					var bind = (LdapCredentialsBind) ldap.search.bind;
					enrollmentPortalSettings.ldapBindDn = bind.dn;
					// Keep the stored password when none was submitted
					enrollmentPortalSettings.ldapBindPassword = bind.password != null ? bind.password
							: enrollmentPortalSettings.ldapBindPassword;
				} else {
					enrollmentPortalSettings.ldapBindType = SearchBindType.ANONYMOUS;
					enrollmentPortalSettings.ldapBindDn = null;
					enrollmentPortalSettings.ldapBindPassword = null;
				}

				enrollmentPortalSettings.ldapBaseDn = ldap.search.baseDn;
				enrollmentPortalSettings.ldapUsernameAttribute = ldap.search.usernameAttribute;
				enrollmentPortalSettings.ldapNameAttribute = ldap.search.nameAttribute;
				enrollmentPortalSettings.ldapEmailAttribute = ldap.search.emailAttribute;
				enrollmentPortalSettings.ldapFilter = ldap.search.filter;
			} else {
				// With first-factor authentication off, every LDAP field is cleared, including the
				// bind password.
				enrollmentPortalSettings.ldapHost = null;
				enrollmentPortalSettings.ldapPort = null;
				enrollmentPortalSettings.ldapTransportType = null;
				enrollmentPortalSettings.ldapCertificates = null;
				enrollmentPortalSettings.ldapUseSystemCertificates = null;
				enrollmentPortalSettings.ldapBindType = null;
				enrollmentPortalSettings.ldapBindDn = null;
				enrollmentPortalSettings.ldapBindPassword = null;
				enrollmentPortalSettings.ldapBaseDn = null;
				enrollmentPortalSettings.ldapUsernameAttribute = null;
				enrollmentPortalSettings.ldapNameAttribute = null;
				enrollmentPortalSettings.ldapEmailAttribute = null;
				enrollmentPortalSettings.ldapFilter = null;
			}

			enrollmentPortalSettings.emailEnabled = emailEnabled;
			if (emailEnabled) {
				// The expiration is converted only here, so a null or unrecognised value matters
				// only while email is enabled.
				enrollmentPortalSettings.expirationInDays = ExpirationInDays.fromString(expirationInDays);
				enrollmentPortalSettings.emailSubject = email.subject;
				enrollmentPortalSettings.emailBody = email.body;
			} else {
				enrollmentPortalSettings.emailSubject = null;
				enrollmentPortalSettings.emailBody = null;
				enrollmentPortalSettings.expirationInDays = null;
			}

			enrollmentPortalSettings.selfEnrollmentEnabled = selfEnrollmentEnabled;
			// The override is forced to false whenever self-enrollment is off, whatever was
			// submitted.
			if (this.selfEnrollmentEnabled) {
				enrollmentPortalSettings.selfEnrollmentOverrideEnabled = selfEnrollmentOverrideEnabled;
			} else {
				enrollmentPortalSettings.selfEnrollmentOverrideEnabled = false;
			}

			if (ApiResponse.isValidationEnabled()) {
				LdapConnectionType.setValues(new String[4]);
			}
		} else {
			// Disabling resets every field, including ldapBindPassword. If the portal is later
			// re-enabled and no password is submitted, the kept password is therefore null.
			enrollmentPortalSettings.enabled = false;
			enrollmentPortalSettings.softwareTokenEnabled = false;
			enrollmentPortalSettings.passcodeGridEnabled = false;
			enrollmentPortalSettings.passcodeGridExpiration = null;
			enrollmentPortalSettings.u2fTokenEnabled = false;
			enrollmentPortalSettings.authenticationClientEnabled = false;
			enrollmentPortalSettings.localeLanguageTags = null;
			enrollmentPortalSettings.emailEnabled = false;
			enrollmentPortalSettings.emailSubject = null;
			enrollmentPortalSettings.emailBody = null;
			enrollmentPortalSettings.httpScheme = null;
			enrollmentPortalSettings.httpHost = null;
			enrollmentPortalSettings.httpPort = null;
			enrollmentPortalSettings.expirationInDays = null;
			enrollmentPortalSettings.selfEnrollmentEnabled = false;
			enrollmentPortalSettings.selfEnrollmentOverrideEnabled = false;
			enrollmentPortalSettings.ldapHost = null;
			enrollmentPortalSettings.ldapPort = null;
			enrollmentPortalSettings.ldapTransportType = null;
			enrollmentPortalSettings.ldapCertificates = null;
			enrollmentPortalSettings.ldapUseSystemCertificates = null;
			enrollmentPortalSettings.ldapBindType = null;
			enrollmentPortalSettings.ldapBindDn = null;
			enrollmentPortalSettings.ldapBindPassword = null;
			enrollmentPortalSettings.ldapBaseDn = null;
			enrollmentPortalSettings.ldapUsernameAttribute = null;
			enrollmentPortalSettings.ldapNameAttribute = null;
			enrollmentPortalSettings.ldapEmailAttribute = null;
			enrollmentPortalSettings.ldapFilter = null;
		}
	}

	public static ApiResponse[] getCache() {
		return EnrollmentPortalConfig.cache;
	}

	public static void setCache(ApiResponse[] cacheValues) {
		EnrollmentPortalConfig.cache = cacheValues;
	}
}
