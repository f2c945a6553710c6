/*
 * Checks lockout settings against two fixed whitelists: the maximum failed login attempts must be
 * 3 to 10, and the lockout timeout must be one of 3, 5, 10, 15, 20, 30 or 60 minutes. Each failing
 * property gets its own violation, with a message template and property node taken from a
 * four-entry string table built in the static initializer.
 */
package com.zenmetor.managed.validation2;

import com.zenmetor.managed.dto.LockoutSettings;
import com.zenmetor.managed.app.web.dto.validation.ValidLockoutSettings;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

import java.util.Set;

public class LockoutPolicyValidator implements ConstraintValidator<ValidLockoutSettings, LockoutSettings> {
  private static final Set<Integer> VALID_MAX_FAILED_ATTEMPTS = Set.of(3, 4, 5, 6, 7, 8, 9, 10);
  private static final Set<Integer> VALID_TIMEOUT_MINUTES = Set.of(3, 5, 10, 15, 20, 30, 60);

  @Override
  public boolean isValid(LockoutSettings lockoutSettings, ConstraintValidatorContext constraintValidatorContext) {
    int flag = ValidationFlag.get();
    // The generic violation is suppressed so only the per-property violations below are reported.
    constraintValidatorContext.disableDefaultConstraintViolation();
    boolean valid = true;

    boolean result = VALID_MAX_FAILED_ATTEMPTS.contains(lockoutSettings.maxFailedLoginAttempts);
    if (flag == 0) {
      if (!result) {
        constraintValidatorContext.buildConstraintViolationWithTemplate(strings[0])
            .addPropertyNode(strings[2])
            .addConstraintViolation();
        valid = false;
      }
      // Both checks run when the flag is 0, so 11 attempts with a 45-minute timeout yields two
      // violations and false.
      result = VALID_TIMEOUT_MINUTES.contains(lockoutSettings.failedLoginAttemptsTimeoutMinutes);
      if (!result) {
        constraintValidatorContext.buildConstraintViolationWithTemplate(strings[1])
            .addPropertyNode(strings[3])
            .addConstraintViolation();
        valid = false;
      }
      result = valid;
    }
    // When the flag is not 0, only the attempts check decides the result and no violation is
    // added.
    return result;
  }

  private static final String[] strings;

  // Decodes the obfuscated string table.
  static {
    // Entries 0 and 1 are used as message templates and entries 2 and 3 as the matching property
    // names.
    String[] decoded = new String[4];
    int count = 0;

    String source = "";
    int length = source.length();
    // Chunk lengths start at 33 for the first source and 22 for the second; each later length is
    // read from the character after the previous chunk.
    int chunkLength = '!';
    int position = -1;
    while (true) {
      position++;
      decoded[count++] = decode(source.substring(position, position + chunkLength), 18);
      position += chunkLength;
      if (position >= length) {
        break;
      }
      chunkLength = source.charAt(position);
    }

    source = "";
    length = source.length();
    chunkLength = '\u0016';
    position = -1;
    while (true) {
      position++;
      decoded[count++] = decode(source.substring(position, position + chunkLength), 9);
      position += chunkLength;
      if (position >= length) {
        break;
      }
      chunkLength = source.charAt(position);
    }
    strings = decoded;
  }

  private static String decode(String chunk, int key) {
    char[] chars = chunk.toCharArray();
    int index = 0;
    do {
      int mask;
      switch (index % 7) {
        case 0:
          mask = 64;
          break;
        case 1:
          mask = 70;
          break;
        case 2:
          mask = 30;
          break;
        case 3:
          mask = 69;
          break;
        case 4:
          mask = 118;
          break;
        case 5:
          mask = 109;
          break;
        default:
          mask = 41;
          break;
      }
      // Each character is XORed with the key combined with a mask that cycles every seven
      // positions.
      chars[index] = (char) (chars[index] ^ (key ^ mask));
      index++;
    } while (index < chars.length);
    return new String(chars).intern();
  }
}
