/*
 * Base of the LDAP bind choices; Jackson reads the type property to pick the subclass, ANONYMOUS
 * or CREDENTIALS, and keeps that property visible.
 */
package com.zenmetor.managed.dto;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type", visible = true)
@JsonSubTypes({
        @JsonSubTypes.Type(value = LdapAnonymousBind.class, name = "ANONYMOUS"),
        @JsonSubTypes.Type(value = LdapCredentialsBind.class, name = "CREDENTIALS") })
public class LdapBindSettings implements Form {

}
