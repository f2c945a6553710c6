/*
 * Produces six-character one-time passwords by drawing characters from an alphabet built once at
 * class load, with RandomUtil taking randomness from the supplied BytesHandler.
 */
package com.zenmetor.managed.otp;

import com.zenmetor.managed.audit.BytesHandler;

/**
 * Generates one-time passwords
 */
public class OtpGenerator {
  private static final int LENGTH_OTP = 6;
  
  /**
   * @return A random OTP
   */
  public static String generateOTP(BytesHandler bytesHandler) {
    return RandomUtil.randomString(bytesHandler, alphabet, LENGTH_OTP);
  }

  private static final String alphabet;

  static {
    char[] chars = "".toCharArray();
    // Each character is XORed with 88 ^ mask, where mask cycles through seven constants by index
    // mod 7; the result is interned.
    for (int i = 0; i < chars.length; i++) {
      int mask;
      switch (i % 7) {
        case 0:
          mask = 90;
          break;
        case 1:
          mask = 125;
          break;
        case 2:
          mask = 104;
          break;
        case 3:
          mask = 54;
          break;
        case 4:
          mask = 89;
          break;
        case 5:
          mask = 20;
          break;
        default:
          mask = 57;
          break;
      }
      chars[i] = (char) (chars[i] ^ (88 ^ mask));
    }
    alphabet = new String(chars).intern();
  }
}
