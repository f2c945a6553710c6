/*
 * Form carrying a single status string for clients.
 */
package com.zenmetor.managed.dto;

public class StatusDto implements Form {
  public String status;
}
