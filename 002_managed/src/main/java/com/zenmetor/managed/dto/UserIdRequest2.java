/*
 * A form body carrying one user id string.
 */
package com.zenmetor.managed.dto;

public class UserIdRequest2 implements Form {

    public String userId;

}
