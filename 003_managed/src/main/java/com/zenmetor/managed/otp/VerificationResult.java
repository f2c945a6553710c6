package com.zenmetor.managed.otp;

/**
 * Captures one of many different verification results
 */
public class VerificationResult {
  
  public boolean success;
  public ErrorCode errorCode;
  
  // The new offset in seconds if one is detected.
  public long newClockDriftInSeconds;

  // The new last login time in seconds if we have
  // succesfully verified.
  public long newLastLoginTimeInSeconds;

  /**
   * @return a successful result
   */
  public static VerificationResult success(long newClockDriftInSeconds, long newLastLoginTimeInSeconds) {
    VerificationResult result = new VerificationResult();
    result.success = true;
    result.newClockDriftInSeconds = newClockDriftInSeconds;
    result.newLastLoginTimeInSeconds = newLastLoginTimeInSeconds;
    return result;
  }
  
  /**
   * @return a failure result to be sent to the requesting client
   */
  public static VerificationResult failure(ErrorCode errorCode) {
    VerificationResult result = new VerificationResult();
    result.success = false;
    result.errorCode = errorCode;
    return result;
  }
  
  /**
   * @return A message describing the result
   */
  public String getMessage() {
    return success ? null : (
      errorCode == null ? defaultMessage : errorCode.getMessage()
    );
  }

  private static final String defaultMessage;

  static {
    char[] chars = "".toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int mask;
      switch (i % 7) {
        case 0:
          mask = 92;
          break;
        case 1:
          mask = 13;
          break;
        case 2:
          mask = 14;
          break;
        case 3:
          mask = 118;
          break;
        case 4:
          mask = 1;
          break;
        case 5:
          mask = 12;
          break;
        default:
          mask = 15;
          break;
      }
      chars[i] = (char) (chars[i] ^ (105 ^ mask));
    }
    defaultMessage = new String(chars).intern();
  }
}
