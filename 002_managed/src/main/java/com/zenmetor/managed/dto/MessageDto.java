/*
 * Single-message form; the annotated constructor parameter lets Jackson bind it from the message
 * property.
 */
package com.zenmetor.managed.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

public class MessageDto implements Form {

  public String message;

  public MessageDto(@JsonProperty("message") String message) {
    this.message = message;
  }

}
