/*
 * LdapConnectionType subtype that adds no fields or behaviour of its own.
 */
package com.zenmetor.managed.dto;

public class DefaultModel extends LdapConnectionType {

}
