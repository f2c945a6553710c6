/*
 * Bind with no fields, chosen by the JSON type name "ANONYMOUS".
 */
package com.zenmetor.managed.dto;

public class AnonymousBind2 extends LdapBind {}
