/*
 * Holds the enrollment portal configuration. It covers which enrollment methods are offered, the
 * passcode grid expiry, the invitation email text, and the portal's scheme, host and port. It also
 * covers self-enrollment switches and the directory lookup settings used for first-factor checks.
 * A static initializer builds DEFAULT_LOCALES from an encoded table when the class loads. Every
 * nested enum is stored by name, and most offer a fromString that returns null on unknown input.
 */
package com.zenmetor.managed.f;

import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;

import java.time.Instant;
import java.time.ZoneId;
import java.util.List;

@Entity
public class EnrollmentPortalSettings extends ManagedEntity {

    public boolean enabled;

    public boolean softwareTokenEnabled;

    public boolean passcodeGridEnabled;

    @Enumerated(EnumType.STRING)
    public PasscodeGridExpiration passcodeGridExpiration;

    public boolean u2fTokenEnabled;

    public boolean authenticationClientEnabled;

    /**
     * Kept as a single string; how the tags are split is left to the code that reads it.
     */
    public String localeLanguageTags;

    public boolean emailEnabled;
    public String emailSubject;
    public String emailBody;

    /**
     * Together with httpHost and httpPort, this describes the portal address; port is boxed so it
     * may be null.
     */
    @Enumerated(EnumType.STRING)
    public HttpSchemes httpScheme;
    public String httpHost;
    public Integer httpPort;

    @Enumerated(EnumType.STRING)
    public ExpirationInDays expirationInDays;

    /**
     * Self-enrollment and its override are independent booleans; this class does not tie one to
     * the other.
     */
    public boolean selfEnrollmentEnabled;
    public boolean selfEnrollmentOverrideEnabled;
    public boolean firstFactorAuthenticationEnabled;

    /**
     * The ldap-prefixed fields mirror the directory settings in AdministratorSettings, and add
     * name and email attributes for reading user details.
     */
    public String ldapHost;
    public Integer ldapPort;

    @Enumerated(EnumType.STRING)
    public ConnectionTransportType ldapTransportType;

    public String ldapCertificates;
    public Boolean ldapUseSystemCertificates;

    @Enumerated(EnumType.STRING)
    public SearchBindType ldapBindType;

    public String ldapBindDn;
    public String ldapBindPassword;
    public String ldapBaseDn;
    public String ldapUsernameAttribute;
    public String ldapFilter;
    public String ldapNameAttribute;
    public String ldapEmailAttribute;

    public EnrollmentPortalSettings() {
    }
    
    public EnrollmentPortalSettings(String id, Instant tsCreated) {
        super(id, tsCreated);
    }

    /**
     * Assigned once in the static block below; List.of makes it immutable and rejects null
     * elements.
     */
    public static final List<String> DEFAULT_LOCALES;

    static {
        // Decodes a length-prefixed, XOR-encoded string table
        String[] decoded = new String[3];
        int decodedCount = 0;
        String encoded = "";
        int encodedLength = encoded.length();
        // The first segment has a fixed length; every later length is read from the character that
        // follows the previous segment.
        int segmentLength = 2;
        int index = -1;
        while (true) {
            index++;
            char[] chars = encoded.substring(index, index + segmentLength).toCharArray();
            int position = 0;
            do {
                int key;
                // The key repeats every seven characters, and each character is XORed with 28
                // combined with that key.
                switch (position % 7) {
                    case 0:
                        key = 115;
                        break;
                    case 1:
                        key = 49;
                        break;
                    case 2:
                        key = 73;
                        break;
                    case 3:
                        key = 31;
                        break;
                    case 4:
                        key = 34;
                        break;
                    case 5:
                        key = 113;
                        break;
                    default:
                        key = 98;
                        break;
                }
                chars[position] = (char) (chars[position] ^ (28 ^ key));
                position++;
            } while (position < chars.length);
            // Each decoded segment is interned and stored in the order it appears.
            decoded[decodedCount++] = new String(chars).intern();
            index += segmentLength;
            if (index >= encodedLength) {
                break;
            }
            // The length prefix is a raw char value, not a digit.
            segmentLength = encoded.charAt(index);
        }
        // The list order differs from the table order: entries 0, 2, then 1.
        DEFAULT_LOCALES = List.of(decoded[0], decoded[2], decoded[1]);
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

    public enum HttpSchemes {
        HTTP,
        HTTPS;

        public static HttpSchemes fromString(String name) {
            return ManagedEntity.byName(values(), name);
        }
    }

    /**
     * DAYS_7 is the only constant, so this field can hold just that value or null.
     */
    public enum ExpirationInDays {
        DAYS_7;

        public static ExpirationInDays fromString(String name) {
            return ManagedEntity.byName(values(), name);
        }
    }

    public enum PasscodeGridExpiration {
        NEVER;

        // epoch milliseconds of the expiry of a grid issued at now in the given zone; NEVER has none (null)
        public Long expiresAt(Instant now, ZoneId zone) {
            return null;
        }

        public static PasscodeGridExpiration fromString(String name) {
            return ManagedEntity.byName(values(), name);
        }
    }

}
