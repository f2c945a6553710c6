/*
 * Form carrying a single session identifier for clients.
 */
package com.zenmetor.managed.dto;

public class SessionDto implements Form {

  public String sessionId;
}
