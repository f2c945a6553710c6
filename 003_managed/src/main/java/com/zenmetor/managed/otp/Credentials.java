/*
 * Generates credentials: 32-character activation codes drawn from a decoded alphabet, and
 * 64-character alphanumeric API keys. Both go through RandomUtil with the caller's BytesHandler.
 * The static block sets up the decoded strings when the class loads, before either generator can
 * run. The class cannot be instantiated.
 */
package com.zenmetor.managed.otp;

import com.zenmetor.managed.audit.BytesHandler;

public final class Credentials {

  private static final int ACTIVATION_CODE_LENGTH = 32;

  private static final String ACTIVATION_CODE_ALPHABET;

  private static final int API_KEY_LENGTH = 64;

  private Credentials() {
    throw new AssertionError();
  }

  public static String generateActivationCode(final BytesHandler bytesHandler) {
    // Draws from messages[1], not from ACTIVATION_CODE_ALPHABET, which holds messages[0].
    return RandomUtil.randomString(bytesHandler, messages[1], ACTIVATION_CODE_LENGTH);
  }

  public static String generateApiKey(final BytesHandler bytesHandler) {
    // Uses RandomUtil's alphanumeric variant, so this method uses no decoded alphabet.
    return RandomUtil.randomAlphaNumericString(bytesHandler, API_KEY_LENGTH);
  }

  private static final String[] messages;

  // Decodes the packed message strings
  static {
    // Fills messages at class initialisation. The length of the first chunk is given directly, and
    // later chunk lengths are read from the char before each chunk, which the offset++ then skips.
    // Every char is XORed with 57 ^ key, where key cycles every seven positions, and only two
    // chunks fit.
    final String[] decoded = new String[2];
    int count = 0;
    final String packed = "";
    final int packedLength = packed.length();
    char chunkLength = '\u001e';
    int offset = -1;
    while (true) {
      offset++;
      final char[] chars = packed.substring(offset, offset + chunkLength).toCharArray();
      int index = 0;
      do {
        final int key;
        switch (index % 7) {
          case 0:
            key = 52;
            break;
          case 1:
            key = 17;
            break;
          case 2:
            key = 103;
            break;
          case 3:
            key = 8;
            break;
          case 4:
            key = 64;
            break;
          case 5:
            key = 33;
            break;
          default:
            key = 21;
            break;
        }
        chars[index] = (char) (chars[index] ^ (57 ^ key));
        index++;
      } while (index < chars.length);
      decoded[count++] = new String(chars).intern();
      offset += chunkLength;
      if (offset >= packedLength) {
        break;
      }
      chunkLength = packed.charAt(offset);
    }
    messages = decoded;
    ACTIVATION_CODE_ALPHABET = messages[0];
  }
}
