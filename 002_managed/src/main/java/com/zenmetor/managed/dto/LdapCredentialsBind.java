/*
 * Bind choice selected by type CREDENTIALS, carrying a DN and password.
 */
package com.zenmetor.managed.dto;

public class LdapCredentialsBind extends LdapBindSettings {

    public String dn;
    public String password;

}
