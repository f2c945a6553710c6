/*
 * Empty marker interface implemented by several of the form and view types here.
 */
package com.zenmetor.managed.dto;

public interface Form {
}
