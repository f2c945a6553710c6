/*
 * Transport for the type name LDAP, carrying no extra settings.
 */
package com.zenmetor.managed.dto;

public class PlainLdapTransport extends Transport {

  public PlainLdapTransport() {
  }

}
