/*
 * Base of LDAP transports: Jackson reads the JSON property type and maps LDAP, LDAP_STARTTLS and
 * LDAPS to their subclasses.
 */
package com.zenmetor.managed.dto;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes(value = {
    @JsonSubTypes.Type(value = PlainLdapTransport.class, name = "LDAP"),
    @JsonSubTypes.Type(value = StartTlsTransport.class, name = "LDAP_STARTTLS"),
    @JsonSubTypes.Type(value = LdapsTransport.class, name = "LDAPS")
})
public class Transport {
}
