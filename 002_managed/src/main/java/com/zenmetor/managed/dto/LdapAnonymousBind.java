/*
 * Bind choice selected by type ANONYMOUS; it carries no credentials.
 */
package com.zenmetor.managed.dto;

public class LdapAnonymousBind extends LdapBindSettings {

}
