/*
 * Polymorphic base class: its visible JSON type property (LDAP, LDAP_STARTTLS or LDAPS) selects
 * the concrete subclass. It also holds a static array that other DTOs test for null before taking
 * their full code paths.
 */
package com.zenmetor.managed.dto;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

@JsonTypeInfo(
    use = JsonTypeInfo.Id.NAME,
    property = "type",
    visible = true
)
@JsonSubTypes({
        @JsonSubTypes.Type(value = DefaultModel.class, name = "LDAP"),
        @JsonSubTypes.Type(value = CertificateTrustConfig.class, name = "LDAP_STARTTLS"),
        @JsonSubTypes.Type(value = CertificateTrustSettings.class, name = "LDAPS")
})
public class LdapConnectionType implements Form {
    // Shared marker array; the DTOs branch on whether it is set
    private static String[] values;

    static {
        if (getValues() == null) {
            // Runs at class initialization, so from the first getValues call on the array is a
            // four-element array, unless setValues(null) is called later.
            setValues(new String[4]);
        }
    }

    public static void setValues(String[] values) {
        LdapConnectionType.values = values;
    }

    public static String[] getValues() {
        return values;
    }

}
