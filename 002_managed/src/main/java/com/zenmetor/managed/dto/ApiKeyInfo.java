/*
 * Form holding one API key string, with no behaviour of its own.
 */
package com.zenmetor.managed.dto;

public class ApiKeyInfo implements Form {
    public String apiKey;
}
