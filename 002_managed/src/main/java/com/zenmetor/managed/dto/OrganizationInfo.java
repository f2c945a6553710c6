/*
 * A plain mutable DTO with a name, a logo and a default logo.
 */
package com.zenmetor.managed.dto;

public class OrganizationInfo implements Form {
    public String name;
    public String logo;
    public String defaultLogo;
}
