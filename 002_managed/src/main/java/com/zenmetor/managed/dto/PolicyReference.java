/*
 * A one-field DTO that names a policy by its id.
 */
package com.zenmetor.managed.dto;

public class PolicyReference implements Form {
    public String policyId;
}
