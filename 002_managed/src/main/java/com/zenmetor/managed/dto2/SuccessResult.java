/*
 * Validation outcome that always reports success and carries no errors.
 */
package com.zenmetor.managed.dto2;

public class SuccessResult extends ValidationResult {
  public SuccessResult() {
    super(true);
  }
}
