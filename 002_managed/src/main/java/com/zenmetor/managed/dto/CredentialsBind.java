/*
 * Bind choice carrying a DN, read through its single-argument JSON creator under type CREDENTIALS.
 */
package com.zenmetor.managed.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

public class CredentialsBind extends BindMethod {

  public String dn;

  public CredentialsBind(@JsonProperty("dn") String dn) {
    this.dn = dn;
  }

}
