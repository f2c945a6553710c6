/*
 * Accepts an optional string: with the flag at 0, null or blank values pass and anything else must
 * satisfy FormatChecker; with any other flag, only blankness decides.
 */
package com.zenmetor.managed.validation2;

import com.zenmetor.managed.api.model.dto.validation.ValidOptionalFormat;
import com.zenmetor.managed.util.format.FormatChecker;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

public class OptionalFormatValidator implements ConstraintValidator<ValidOptionalFormat, String> {

  @Override
  public boolean isValid(String value, ConstraintValidatorContext constraintValidatorContext) {
    int flag = ValidationFlag.get();
    if (flag == 0) {
      if (value == null) {
        return true;
      }
    }
    boolean result = value.isBlank();
    if (flag == 0) {
      if (result) {
        return true;
      }
      result = new FormatChecker().isValid(value);
    }
    return result;
  }
}
