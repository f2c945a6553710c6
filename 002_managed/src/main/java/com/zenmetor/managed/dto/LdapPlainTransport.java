/*
 * Transport with no fields, chosen by the JSON type name "LDAP".
 */
package com.zenmetor.managed.dto;

public class LdapPlainTransport extends com.zenmetor.managed.dto.LdapTransport2 {}
