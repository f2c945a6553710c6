/*
 * Bind that carries a DN, chosen by the JSON type name "CREDENTIALS".
 */
package com.zenmetor.managed.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

public class CredentialsBind2 extends LdapBind {
    public String dn;

    public CredentialsBind2(@JsonProperty("dn") String dn) {
        this.dn = dn;
    }
}
