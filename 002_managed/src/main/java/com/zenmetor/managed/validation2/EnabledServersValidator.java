package com.zenmetor.managed.validation2;

import com.zenmetor.managed.dto.NtpSettings;
import com.zenmetor.managed.app.web.dto.validation.ValidNtpSettings;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

public class EnabledServersValidator implements ConstraintValidator<ValidNtpSettings, NtpSettings> {

  @Override
  public boolean isValid(NtpSettings ntpSettings, ConstraintValidatorContext constraintValidatorContext) {
    int flag = ValidationFlag.get();
    boolean enabled = ntpSettings.enabled;
    if (flag == 0) {
      if (enabled) {
        if (ntpSettings.servers.size() == 0) {
          constraintValidatorContext.disableDefaultConstraintViolation();
          constraintValidatorContext.buildConstraintViolationWithTemplate(strings[1])
              .addPropertyNode(strings[0])
              .addConstraintViolation();
          return false;
        }
      }
      return true;
    }
    return enabled;
  }

  private static final String[] strings;

  // Decodes the obfuscated string table.
  static {
    String[] decoded = new String[2];
    int count = 0;

    String source = "";
    int length = source.length();
    int chunkLength = '\u0007';
    int position = -1;
    while (true) {
      position++;
      decoded[count++] = decode(source.substring(position, position + chunkLength), 119);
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
          mask = 118;
          break;
        case 1:
          mask = 63;
          break;
        case 2:
          mask = 32;
          break;
        case 3:
          mask = 67;
          break;
        case 4:
          mask = 38;
          break;
        case 5:
          mask = 52;
          break;
        default:
          mask = 39;
          break;
      }
      chars[index] = (char) (chars[index] ^ (key ^ mask));
      index++;
    } while (index < chars.length);
    return new String(chars).intern();
  }
}
