/*
 * Lists three LDAP connection modes: plain, LDAPS, and LDAP with STARTTLS.
 */
package com.zenmetor.managed.audit;

public enum ConnectionMode {
    LDAP, LDAPS, LDAP_STARTTLS
}
