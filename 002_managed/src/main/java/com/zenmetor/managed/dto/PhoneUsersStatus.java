/*
 * Pairs a PhoneView with a usersExist flag.
 */
package com.zenmetor.managed.dto;

public class PhoneUsersStatus implements Form {

    public PhoneView phone;
    public boolean usersExist;
}
