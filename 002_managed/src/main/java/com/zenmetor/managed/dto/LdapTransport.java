/*
 * Polymorphic transport base resolved from the JSON type property: LDAP maps to
 * PlainLdapTransport2, LDAP_STARTTLS to CertificateConfigV2, and LDAPS to CertificateConfig.
 * LdapConfiguration branches on these subtypes. It also keeps a static int state.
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
        @JsonSubTypes.Type(value = PlainLdapTransport2.class, name = "LDAP"),
        @JsonSubTypes.Type(value = CertificateConfigV2.class, name = "LDAP_STARTTLS"),
        @JsonSubTypes.Type(value = CertificateConfig.class, name = "LDAPS")
})
public class LdapTransport implements Form {
    private static int state;

    static {
        // The state is only set when resolveState() reports zero
        if (resolveState() == 0) {
            // At class load state is 0, so resolveState returns 89 and this call is skipped,
            // leaving state at 0.
            setState(81);
        }
    }

    public static void setState(int state) {
        LdapTransport.state = state;
    }

    public static int getState() {
        return state;
    }

    public static int resolveState() {
        if (getState() == 0) {
            return 89;
        }
        return 0;
    }

}
