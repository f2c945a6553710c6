/*
 * Finds every encoded block in a text with one pattern compiled once when the class loads, and
 * offers two static entry points: parseBlocks collects all matches in order, and containsBlock
 * only tests for the first. Both replace byte order marks with spaces first, so they agree on
 * whether a block exists.
 */
package com.zenmetor.managed.certificates;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Splits text into PEM blocks. */
final class PemBlockParser {
  private static final char BYTE_ORDER_MARK = '\ufeff';
  private static final Pattern BLOCK_PATTERN;

  /**
   * Throws so the class cannot be instantiated, even through reflection.
   */
  private PemBlockParser() {
    throw new AssertionError();
  }

  static List<EncodedBlock> parseBlocks(final String pem) {
    final List<EncodedBlock> result = new ArrayList<>();
    final Matcher matcher =
        BLOCK_PATTERN.matcher(pem.replace(BYTE_ORDER_MARK, ' '));
    while (matcher.find()) {
      // Each block keeps the trimmed first capture group, the full matched text and the second
      // capture group, in that order; PemReader selects blocks by their id.
      result.add(
          new EncodedBlock(matcher.group(1).trim(), matcher.group(), matcher.group(2)));
    }
    return result;
  }

  static boolean containsBlock(final String pem) {
    return BLOCK_PATTERN.matcher(pem.replace(BYTE_ORDER_MARK, ' ')).find();
  }

  static {
    // Decodes the XOR-masked block pattern.
    String string =
        "";
    int key = 89;
    char[] chars = string.toCharArray();
    int ind = 0;
    do {
      chars[ind] ^= key ^ (ind % 7 == 0 ? 16 : ind % 7 == 1 ? 109 : ind % 7 == 2 ? 127 : ind % 7 == 3 ? 106 : ind % 7 == 4 ? 40 : ind % 7 == 5 ? 94 : 64);
      ind++;
    } while (ind < chars.length);
    // DOTALL lets '.' match line terminators, so one match can span a multi-line block body.
    BLOCK_PATTERN =
        Pattern.compile(
            new String(chars).intern(),
            Pattern.DOTALL);
  }
}
