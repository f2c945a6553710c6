/*
 * Error payload pairing a message with the set of field names it concerns. Every constructor and
 * of factory ends in the message-and-set constructor, which rejects a null message or set, so
 * construction never leaves either null. Equality and hashing cover both parts, and toString
 * places the static text pieces around them.
 */
package com.zenmetor.managed.dto;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

public class ErrorDetails {

  public String message;
  public Set<String> fields;
  /**
   * Filled once by the static block. toString puts index 1 before the message and index 0 before
   * the fields.
   */
  private static final String[] STRINGS;

  // Decodes the text pieces used by toString(); each piece is prefixed by its length.
  static {
    String[] decoded = new String[2];
    int count = 0;
    String packed = "";
    int packedLength = packed.length();
    char partLength = '\t';
    int offset = -1;
    // Each pass skips the length character and reads partLength characters. The first piece takes
    // its length from the starting value of partLength, and each later piece takes it from the
    // character after the previous piece.
    while (true) {
      offset++;
      char[] chars = packed.substring(offset, offset + partLength).toCharArray();
      int index = 0;
      do {
        int key;
        switch (index % 7) {
          case 0:
            key = 64;
            break;
          case 1:
            key = 68;
            break;
          case 2:
            key = 31;
            break;
          case 3:
            key = 81;
            break;
          case 4:
            key = 90;
            break;
          case 5:
            key = 100;
            break;
          default:
            key = 19;
            break;
        }
        // Each character is XORed with 127 ^ key, where key cycles through seven values by
        // position within the piece.
        chars[index] = (char) (chars[index] ^ (127 ^ key));
        index++;
      } while (index < chars.length);
      decoded[count++] = new String(chars).intern();
      offset += partLength;
      if (offset >= packedLength) {
        break;
      }
      partLength = packed.charAt(offset);
    }
    STRINGS = decoded;
  }

  /**
   * Jackson builds through this constructor, so a JSON body that lacks message or fields fails to
   * construct instead of leaving a null.
   */
  @JsonCreator
  public ErrorDetails(@JsonProperty("message") String message, @JsonProperty("fields") Set<String> fields) {
    this.message = Objects.requireNonNull(message);
    this.fields = Objects.requireNonNull(fields);
  }

  /**
   * The field set is a one-element Set.of, so it cannot be modified later.
   */
  public ErrorDetails(String message, String field) {
    this(Objects.requireNonNull(message), Set.of(Objects.requireNonNull(field)));
  }

  // Convenience constructor for the typical scenario of just passing in a message.
  public ErrorDetails(String message) {
    this(Objects.requireNonNull(message), Collections.emptySet());
  }

  // Convenience for constructing with a variable number of fields from varargs
  public ErrorDetails(String message, String... fieldNames) {
    this(message, new HashSet<>(Arrays.asList(fieldNames)));
  }

  // Factory methods
  public static ErrorDetails of(String message, String field) {
    return new ErrorDetails(message, field);
  }

  public static ErrorDetails of(String message) {
    return new ErrorDetails(message);
  }

  public static ErrorDetails of(String message, String... fieldNames) {
    return new ErrorDetails(message, fieldNames);
  }

  @Override
  public int hashCode() {
    return Objects.hash(message, fields);
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == this) {
      return true;
    }
    if (!(obj instanceof ErrorDetails)) {
      return false;
    }
    ErrorDetails other = (ErrorDetails) obj;
    // Sets compare by contents, so a Set.of and a HashSet with the same names are equal, matching
    // hashCode.
    return (this.message.equals(other.message)) && (this.fields.equals(other.fields));
  }

  @Override
  public String toString() {
    return STRINGS[1] + message + STRINGS[0] + fields + "";
  }

}
