/*
 * Accepts a language tag only when it matches, case-sensitively, one of five supported values
 * built once in the static block; null is rejected. decodeStrings builds the values from masked
 * text, and its second call appends after the first.
 */
package com.zenmetor.managed.validation2;

import com.zenmetor.managed.validation.ValidLanguageTag;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

import java.util.Set;

public class LanguageTagValidator implements ConstraintValidator<ValidLanguageTag, String> {

  private static final Set<String> SUPPORTED_LANGUAGE_TAGS_VALUES;

  static {
    String[] tags = new String[5];
    int count = decodeStrings(tags, 0, "", 2, 61);
    decodeStrings(tags, count, "", 2, 117);
    // Set.of rejects duplicates and nulls, so the five decoded entries must be distinct and all
    // filled, or class initialization fails.
    SUPPORTED_LANGUAGE_TAGS_VALUES = Set.of(tags[4], tags[0], tags[3], tags[2], tags[1]);
  }

  @Override
  public boolean isValid(String languageTag, ConstraintValidatorContext context) {
    return languageTag != null && SUPPORTED_LANGUAGE_TAGS_VALUES.contains(languageTag);
  }

  // Decodes length-prefixed, XOR-masked segments of the encoded text into target, starting at index.
  private static int decodeStrings(String[] target, int index, String encoded, int firstLength, int key) {
    // Starting at -1 makes the first pass begin at index 0; later passes skip the length
    // character.
    int position = -1;
    int length = firstLength;
    while (true) {
      position++;
      char[] chars = encoded.substring(position, position + length).toCharArray();
      int j = 0;
      do {
        int mask;
        // The mask cycles every seven characters and is XORed with the per-call key.
        switch (j % 7) {
          case 0:
            mask = 109;
            break;
          case 1:
            mask = 19;
            break;
          case 2:
            mask = 88;
            break;
          case 3:
            mask = 5;
            break;
          case 4:
            mask = 104;
            break;
          case 5:
            mask = 20;
            break;
          default:
            mask = 68;
            break;
        }
        chars[j] = (char) (chars[j] ^ (key ^ mask));
        j++;
      } while (j < chars.length);
      target[index++] = new String(chars).intern();
      position += length;
      // Returns the next free index so the second call continues where the first stopped.
      if (position >= encoded.length()) {
        return index;
      }
      // The character after each segment holds the next segment's length.
      length = encoded.charAt(position);
    }
  }
}
