/*
 * Form carrying a single application identifier as a public string.
 */
package com.zenmetor.managed.dto;

public class ApplicationRef implements Form {
    public String applicationId;
}
