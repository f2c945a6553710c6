/*
 * Failed validation outcome: success is forced to false and the error set must be non-null, with
 * shortcuts for no errors, one detail, a bare message, or a message with field names.
 */
package com.zenmetor.managed.dto2;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.Objects;
import java.util.Set;

public final class ErrorResult extends ValidationResult {
  public Set<ErrorDetail> errors;

  @JsonCreator
  public ErrorResult(@JsonProperty("errors") Set<ErrorDetail> errors) {
    super(false);
    this.errors = Objects.requireNonNull(errors);
  }

  public ErrorResult() {
    this(Collections.emptySet());
  }

  public ErrorResult(ErrorDetail error) {
    // Set.of rejects a null detail.
    this(Set.of(error));
  }

  public ErrorResult(String meesage) {
    this(new ErrorDetail(meesage));
  }

  public static ErrorResult withError(String message, String... fields) {
    return new ErrorResult(new ErrorDetail(message, fields));
  }
}
