/*
 * Holds one validation error: a message plus the set of field names it applies to. It can be built
 * from JSON or from several convenience constructors and static factories, and all of them end in
 * the two-argument Set constructor. Equality and hashing cover both the message and the fields,
 * which is what lets ValidationResult merge and sort these objects in sets. toString joins the
 * message and fields with two fixed strings prepared once in the static initializer.
 */
package com.zenmetor.managed.dto2;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

public class ErrorDetail {
  public String message;
  public Set<String> fields;

  @JsonCreator
  public ErrorDetail(@JsonProperty("message") String message, @JsonProperty("fields") Set<String> fields) {
    // Both parts are mandatory: a null message or field set fails here with NullPointerException,
    // including when Jackson omits either property.
    this.message = Objects.requireNonNull(message);
    this.fields = Objects.requireNonNull(fields);
  }

  public ErrorDetail(String message, String field) {
    this(Objects.requireNonNull(message), Set.of(Objects.requireNonNull(field)));
  }

  public ErrorDetail(String message) {
    this(Objects.requireNonNull(message), Collections.emptySet());
  }

  /**
   * Duplicate names collapse in the HashSet, so of("m", "a", "a") gives fields {a}; a single
   * String argument resolves to the non-varargs constructor instead.
   */
  public ErrorDetail(String message, String... fields) {
    this(message, new HashSet<>(Arrays.asList(fields)));
  }

  public static ErrorDetail of(String message, String field) {
    return new ErrorDetail(message, field);
  }

  public static ErrorDetail of(String message) {
    return new ErrorDetail(message);
  }

  public static ErrorDetail of(String message, String... fields) {
    return new ErrorDetail(message, fields);
  }

  @Override
  public int hashCode() {
    return Objects.hash(this.message, this.fields);
  }

  @Override
  public boolean equals(Object o) {
    // ValidationResult's static initializer sets this array to a non-null value, and in that case
    // two details are equal only when both the message and the field set match.
    String[] strings = ValidationResult.getStrings();
    if (strings != null) {
      if (o == this) { return true; }
      if (!(o instanceof ErrorDetail)) { return false; }
    }
    var e = (ErrorDetail) o;
    boolean messageSame = this.message.equals(e.message);
    if (strings == null) {
      return messageSame;
    }
    if (!messageSame) { return false; }
    return this.fields.equals(e.fields);
  }

  @Override
  public String toString() {
    return decodedStrings[1] + this.message + decodedStrings[0] + this.fields + "";
  }

  private static final String[] decodedStrings;

  // Decodes the obfuscated string table.
  static {
    String[] decoded = new String[2];
    int i = 0;

    String s = "";
    int length = s.length();
    int chunkLength = '\t';
    int position = -1;
    while (true) {
      position++;
      // Each chunk's length comes from the character just after the previous chunk, starting with
      // a length of 9.
      decoded[i++] = decode(s.substring(position, position + chunkLength), 90);
      position += chunkLength;
      if (position >= length) {
        break;
      }
      chunkLength = s.charAt(position);
    }
    decodedStrings = decoded;
  }

  private static String decode(String chunk, int key) {
    char[] chars = chunk.toCharArray();
    int index = 0;
    do {
      int mask;
      switch (index % 7) {
        case 0:
          mask = 94;
          break;
        case 1:
          mask = 115;
          break;
        case 2:
          mask = 10;
          break;
        case 3:
          mask = 33;
          break;
        case 4:
          mask = 25;
          break;
        case 5:
          mask = 55;
          break;
        default:
          mask = 66;
          break;
      }
      chars[index] = (char) (chars[index] ^ (key ^ mask));
      index++;
    } while (index < chars.length);
    return new String(chars).intern();
  }
}
