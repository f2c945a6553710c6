/*
 * Checks an enrollment portal configuration as a Bean Validation constraint and reports each
 * failed rule as its own violation instead of stopping at the first. isValid walks the
 * authentication, enrollment-mode, expiration, HTTP scheme, LDAP and locale sections in turn,
 * clearing one shared valid flag for each failure. Message templates and property names come from
 * a static string table that the class initializer builds once, before any validation can run. The
 * injected portal settings serve only as a fallback source for the LDAP bind password.
 */
package com.zenmetor.managed.validation2;

import com.zenmetor.managed.dto.CertificateTrustConfig;
import com.zenmetor.managed.dto.CertificateTrustSettings;
import com.zenmetor.managed.dto.EnrollmentPortalConfig;
import com.zenmetor.managed.dto.LdapCredentialsBind;
import com.zenmetor.managed.validation.EnrollmentPortalValid;
import com.zenmetor.managed.f.EnrollmentPortalSettings;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

import java.util.List;
import java.util.Set;

public class PortalSettingsValidator implements ConstraintValidator<EnrollmentPortalValid, EnrollmentPortalConfig> {
    /**
     * Consulted only when a credentials bind in the submitted config carries no password.
     */
    private final EnrollmentPortalSettings enrollmentPortalSettings;

    public PortalSettingsValidator(EnrollmentPortalSettings enrollmentPortalSettings) {
        this.enrollmentPortalSettings = enrollmentPortalSettings;
    }

    @Override
    public boolean isValid(EnrollmentPortalConfig config, ConstraintValidatorContext context) {
        var valid = true;
        // Without this the annotation's generic message would also be reported; each check below
        // adds its own message and property node instead.
        context.disableDefaultConstraintViolation();

        // The three authentication checks form an else-if chain, so at most one of them reports. A
        // null authentication skips the passcode grid checks; otherwise an enabled grid needs an
        // expiration and a disabled grid must not have one.
        if (config.authentication == null) {
            context.buildConstraintViolationWithTemplate(STRINGS[34]).addPropertyNode(STRINGS[33]).addConstraintViolation();
            valid = false;
        } else if (!config.authentication.passcodeGridEnabled && config.authentication.passcodeGridExpiration != null) {
            context.buildConstraintViolationWithTemplate(STRINGS[39]).addPropertyNode(STRINGS[31]).addConstraintViolation();
            valid = false;
        } else if (config.authentication.passcodeGridEnabled && config.authentication.passcodeGridExpiration == null) {
            context.buildConstraintViolationWithTemplate(STRINGS[38]).addPropertyNode(STRINGS[24]).addConstraintViolation();
            valid = false;
        }

        // At least one of email or self-enrollment must be on. This violation has no property
        // node, so it is attached to the config object as a whole.
        if (!config.emailEnabled && !config.selfEnrollmentEnabled) {
            context.buildConstraintViolationWithTemplate(STRINGS[2]).addConstraintViolation();
            valid = false;
        }

        // fromString returning null marks an unrecognized value; the HTTP scheme check below uses
        // the same test.
        if (EnrollmentPortalSettings.ExpirationInDays.fromString(config.expirationInDays) == null) {
            context.buildConstraintViolationWithTemplate(STRINGS[28]).addPropertyNode(STRINGS[11]).addConstraintViolation();
            valid = false;
        }
        if (EnrollmentPortalSettings.HttpSchemes.fromString(config.http.scheme) == null) {
            context.buildConstraintViolationWithTemplate(STRINGS[9]).addPropertyNode(STRINGS[17]).addConstraintViolation();
            valid = false;
        }

        // Self-enrollment requires first-factor authentication, which is also what turns on the
        // LDAP checks below.
        if (config.selfEnrollmentEnabled) {
            if (!config.firstFactorAuthenticationEnabled) {
                context.buildConstraintViolationWithTemplate(STRINGS[18]).addConstraintViolation();
                valid = false;
            }
        }

        // Every LDAP requirement below applies only when first-factor authentication is on.
        if (config.firstFactorAuthenticationEnabled) {
            // For a credentials bind, a missing password may come from the portal settings, and
            // only when both are null is a violation added; the dn has no such fallback.
            if (config.ldap.search.bind instanceof LdapCredentialsBind) {
                var password = ((LdapCredentialsBind) config.ldap.search.bind).password;
                if (password == null) {
                    password = enrollmentPortalSettings.ldapBindPassword;
                    if (password == null) {
                        context.buildConstraintViolationWithTemplate(STRINGS[0]).addPropertyNode(STRINGS[36]).addConstraintViolation();
                        valid = false;
                    }
                }
                var dn = ((LdapCredentialsBind) config.ldap.search.bind).dn;
                if (dn == null) {
                    context.buildConstraintViolationWithTemplate(STRINGS[19]).addPropertyNode(STRINGS[3]).addConstraintViolation();
                    valid = false;
                }
            }
            var baseDn = config.ldap.search.baseDn;
            // Blank values fail as well as null here, while the host check below tests for null
            // only.
            if (baseDn == null || baseDn.isBlank()) {
                context.buildConstraintViolationWithTemplate(STRINGS[27]).addPropertyNode(STRINGS[37]).addConstraintViolation();
                valid = false;
            }
            var usernameAttribute = config.ldap.search.usernameAttribute;
            if (usernameAttribute == null || usernameAttribute.isBlank()) {
                context.buildConstraintViolationWithTemplate(STRINGS[21]).addPropertyNode(STRINGS[32]).addConstraintViolation();
                valid = false;
            }
            // The name and email attributes are required only when self-enrollment is also on.
            if (config.selfEnrollmentEnabled) {
                var nameAttribute = config.ldap.search.nameAttribute;
                if (nameAttribute == null || nameAttribute.isBlank()) {
                    context.buildConstraintViolationWithTemplate(STRINGS[26]).addPropertyNode(STRINGS[13]).addConstraintViolation();
                    valid = false;
                }
                var emailAttribute = config.ldap.search.emailAttribute;
                if (emailAttribute == null || emailAttribute.isBlank()) {
                    context.buildConstraintViolationWithTemplate(STRINGS[23]).addPropertyNode(STRINGS[40]).addConstraintViolation();
                    valid = false;
                }
            }
            var host = config.ldap.connection.host;
            if (host == null) {
                context.buildConstraintViolationWithTemplate(STRINGS[12]).addPropertyNode(STRINGS[1]).addConstraintViolation();
                valid = false;
            }
            if (config.ldap.connection.transport == null) {
                context.buildConstraintViolationWithTemplate(STRINGS[20]).addPropertyNode(STRINGS[25]).addConstraintViolation();
                valid = false;
            }
            // The instanceof test above is false for a null bind, so the credentials checks were
            // skipped and this check is what reports the missing bind.
            if (config.ldap.search.bind == null) {
                context.buildConstraintViolationWithTemplate(STRINGS[22]).addPropertyNode(STRINGS[6]).addConstraintViolation();
                valid = false;
            }
            // Both trust setting types expose the same two fields. hasCertificateTransport records
            // whether either type matched, so a null transport or any other type skips the
            // certificate check.
            var transport = config.ldap.connection.transport;
            var hasCertificateTransport = false;
            Boolean useSystemCertificates = null;
            List<?> certificates = null;
            if (transport instanceof CertificateTrustSettings) {
                useSystemCertificates = ((CertificateTrustSettings) transport).useSystemCertificates;
                certificates = ((CertificateTrustSettings) transport).certificates;
                hasCertificateTransport = true;
            } else if (transport instanceof CertificateTrustConfig) {
                useSystemCertificates = ((CertificateTrustConfig) config.ldap.connection.transport).useSystemCertificates;
                certificates = ((CertificateTrustConfig) config.ldap.connection.transport).certificates;
                hasCertificateTransport = true;
            }
            // A certificate transport needs useSystemCertificates explicitly true, where a null
            // Boolean counts as false, or a non-empty certificate list. Example: null
            // useSystemCertificates with an empty list adds one violation for each of the two
            // properties and clears valid.
            if (hasCertificateTransport && !Boolean.TRUE.equals(useSystemCertificates) && (certificates == null || certificates.isEmpty())) {
                var template = STRINGS[16];
                // one violation per affected transport property
                Set.of(STRINGS[10], STRINGS[4])
                        .forEach(property -> context.buildConstraintViolationWithTemplate(template)
                                .addPropertyNode(STRINGS[8] + property).addConstraintViolation());
                valid = false;
            }
        }
        // Null locale tags are accepted; returning here only skips the final check.
        if (config.localeLanguageTags == null) {
            return valid;
        }
        // An empty list passes. Otherwise one tag outside the supported set is enough for a single
        // violation that covers the whole list.
        if (!config.localeLanguageTags.isEmpty()) {
            var isUnsupportedLanguageTagsIncluded = config.localeLanguageTags.stream().anyMatch(t -> !SUPPORTED_LANGUAGE_TAGS_VALUES.contains(t));
            if (isUnsupportedLanguageTagsIncluded) {
                context.buildConstraintViolationWithTemplate(STRINGS[29]).addPropertyNode(STRINGS[7]).addConstraintViolation();
                valid = false;
            }
        }
        return valid;
    }

    /**
     * Both fields are assigned once in the static block, and the supported tag set is built from
     * five table entries, so the table has to be filled first.
     */
    private static final Set<String> SUPPORTED_LANGUAGE_TAGS_VALUES;
    private static final String[] STRINGS;
    static {
        // Two calls fill the 41-slot table; the first returns the next free index, and the second
        // continues from there.
        String[] strings = new String[41];
        int count = decodeInto(strings, 0, "", '\u0019', 51);
        decodeInto(strings, count, "", 'E', 78);
        STRINGS = strings;
        SUPPORTED_LANGUAGE_TAGS_VALUES = Set.of(STRINGS[15], STRINGS[30], STRINGS[5], STRINGS[35], STRINGS[14]);
    }

    // Splits the encoded text into length-prefixed segments, decodes each one and stores it from the given index on.
    private static int decodeInto(String[] strings, int count, String encoded, char segmentLength, int key) {
        int length = encoded.length();
        // Starts one before the text because each pass first steps over a length character; the
        // first segment has no length character in the text, so the first step lands on index 0.
        int position = -1;
        while (true) {
            position++;
            strings[count++] = decodeSegment(encoded.substring(position, position + segmentLength), key);
            position += segmentLength;
            // The loop ends once position reaches or passes the end, and the returned count is the
            // next free slot.
            if (position >= length) {
                return count;
            }
            // The character right after a segment gives the next segment's length, taken as its
            // numeric char value.
            segmentLength = encoded.charAt(position);
        }
    }

    /**
     * Each character is XORed with the key combined with a mask chosen by the character's
     * position, and the result replaces it in place.
     */
    private static String decodeSegment(String segment, int key) {
        char[] chars = segment.toCharArray();
        int index = 0;
        do {
            int mask;
            // The mask cycles every seven characters, so for example index 8 gives 8 % 7 = 1 and
            // uses mask 50, the same mask as index 1.
            switch (index % 7) {
                case 0:
                    mask = 25;
                    break;
                case 1:
                    mask = 50;
                    break;
                case 2:
                    mask = 61;
                    break;
                case 3:
                    mask = 45;
                    break;
                case 4:
                    mask = 123;
                    break;
                case 5:
                    mask = 89;
                    break;
                default:
                    mask = 116;
                    break;
            }
            chars[index] = (char) (chars[index] ^ (key ^ mask));
            index++;
        } while (index < chars.length);
        // Interning returns the canonical instance for equal contents, so equal table entries
        // share one object.
        return new String(chars).intern();
    }
}
