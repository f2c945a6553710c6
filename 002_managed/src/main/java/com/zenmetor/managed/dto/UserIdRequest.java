/*
 * Form carrying a single userId string.
 */
package com.zenmetor.managed.dto;

public class UserIdRequest implements Form {

    public String userId;
}
