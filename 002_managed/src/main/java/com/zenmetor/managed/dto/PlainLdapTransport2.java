/*
 * Transport subtype for JSON type LDAP, which LdapConfiguration maps to LDAP without certificates.
 */
package com.zenmetor.managed.dto;

public class PlainLdapTransport2 extends LdapTransport {}
