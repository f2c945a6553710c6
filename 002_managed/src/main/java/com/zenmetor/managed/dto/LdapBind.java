/*
 * Base of the bind variants. When Jackson reads or writes it, a "type" property selects the
 * subclass: "ANONYMOUS" or "CREDENTIALS".
 */
package com.zenmetor.managed.dto;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

@JsonTypeInfo(
        use = JsonTypeInfo.Id.NAME,
        property = "type"
)
@JsonSubTypes({
        @JsonSubTypes.Type(value = AnonymousBind2.class, name = "ANONYMOUS"),
        @JsonSubTypes.Type(value = CredentialsBind2.class, name = "CREDENTIALS")
})
public class LdapBind {}
