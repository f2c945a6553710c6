/*
 * Produces random client keys of CLIENT_KEY_LENGTH characters through RandomUtil, taking random
 * input from the caller's BytesHandler. The static block fills the message table when the class
 * loads. Both the character set used by generateClientKey and the public CLIENT_KEY_CHARSET are
 * read from that table.
 */
package com.zenmetor.managed.otp;

import com.zenmetor.managed.audit.BytesHandler;

public class ClientKeys {

  public static final int CLIENT_KEY_LENGTH = 64;

  public static final String CLIENT_KEY_CHARSET;

  private ClientKeys() {
    throw new AssertionError();
  }

  public static String generateClientKey(final BytesHandler bytesHandler) {
    // Draws from messages[0], while CLIENT_KEY_CHARSET holds messages[1]; each key is 64
    // characters long.
    return RandomUtil.randomString(bytesHandler, messages[0], CLIENT_KEY_LENGTH);
  }

  private static final String[] messages;

  // Decodes the packed message strings
  static {
    // Runs at class initialisation, before any key can be generated. The length of the first chunk
    // is given directly, and each later chunk is preceded by a char that holds its length. Each
    // char is XORed with 121 ^ key, where key cycles through seven values by position, and only
    // two slots exist.
    final String[] decoded = new String[2];
    int count = 0;
    final String packed = "";
    final int packedLength = packed.length();
    char chunkLength = '>';
    int offset = -1;
    while (true) {
      offset++;
      final char[] chars = packed.substring(offset, offset + chunkLength).toCharArray();
      int index = 0;
      do {
        final int key;
        switch (index % 7) {
          case 0:
            key = 121;
            break;
          case 1:
            key = 62;
            break;
          case 2:
            key = 80;
            break;
          case 3:
            key = 23;
            break;
          case 4:
            key = 48;
            break;
          case 5:
            key = 28;
            break;
          default:
            key = 81;
            break;
        }
        chars[index] = (char) (chars[index] ^ (121 ^ key));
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
    CLIENT_KEY_CHARSET = messages[1];
  }
}
