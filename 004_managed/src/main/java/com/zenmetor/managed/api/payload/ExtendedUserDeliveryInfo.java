/*
 * Adds a request token and an authentication user id to the inherited delivery fields.
 */
package com.zenmetor.managed.api.payload;

public class ExtendedUserDeliveryInfo extends UserDeliveryInfo {
    public String requestToken;
    public String authenticationUserId;
}
