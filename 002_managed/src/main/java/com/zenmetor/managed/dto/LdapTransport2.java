/*
 * Base of the transport variants. When Jackson reads or writes it, a "type" property of "LDAP",
 * "LDAP_STARTTLS" or "LDAPS" selects the subclass.
 */
package com.zenmetor.managed.dto;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

@JsonTypeInfo(
        use = JsonTypeInfo.Id.NAME,
        property = "type"
)
@JsonSubTypes({
        @JsonSubTypes.Type(value = LdapPlainTransport.class, name = "LDAP"),
        @JsonSubTypes.Type(value = LdapStartTlsTransport.class, name = "LDAP_STARTTLS"),
        @JsonSubTypes.Type(value = LdapsTransport2.class, name = "LDAPS")
})
public class LdapTransport2 {}
