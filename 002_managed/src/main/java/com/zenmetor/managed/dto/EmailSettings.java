/*
 * A mutable DTO whose Jackson creator binds the JSON keys subject and body. A key missing from the
 * JSON leaves its field null.
 */
package com.zenmetor.managed.dto;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Subject and body of the enrollment email as the portal settings show them.
 */
public class EmailSettings implements Form {
  public String subject;
  public String body;

  @JsonCreator
  public EmailSettings(@JsonProperty("subject") String subject, @JsonProperty("body") String body) {
    this.subject = subject;
    this.body = body;
  }
}
