/*
 * Base outcome of validation carrying a success flag, with fromViolations turning Bean Validation
 * constraint violations into either a SuccessResult or an ErrorResult. Each violation becomes an
 * ErrorDetail keyed by its dotted property path, and details with the same message are merged. The
 * result is sorted with errorComparator into an insertion-ordered set, so iteration keeps the
 * sorted order. A static string array, set non-null at class load, also governs ErrorDetail
 * equality.
 */
package com.zenmetor.managed.dto2;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.validation.ConstraintViolation;
import jakarta.validation.Path;

import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

public class ValidationResult implements Model {
  private static Comparator<ErrorDetail> errorComparator = (e1, e2) -> {
    String[] strings = ValidationResult.getStrings();
    int result = e1.equals(e2) ? 1 : 0;
    if (strings == null) {
      return result;
    }
    if (result != 0) {
      return 0;
    }
    // With equal details ruled out, fewer fields sort first, then the alphabetically smallest
    // field name, then the message; for example {email} sorts before {name}, and {a} before {a,
    // b}.
    result = e1.fields.size() - e2.fields.size();
    if (result != 0) {
      return result;
    }
    if (e1.fields.size() > 0 && e2.fields.size() > 0) {
      result = e1.fields.stream().sorted().collect(Collectors.toList())
        .get(0).compareTo(e2.fields.stream().sorted().collect(Collectors.toList()).get(0));
    }
    if (result != 0) {
      return result;
    }
    return e1.message.compareTo(e2.message);
  };
  public boolean success;

  static {
    setStrings(new String[2]);
  }

  @JsonCreator
  public ValidationResult(@JsonProperty("success") boolean success) {
    this.success = success;
  }

  public static <T> ValidationResult fromViolations(Set<ConstraintViolation<T>> cvs) {
    String[] strings = ValidationResult.getStrings();
    Set<?> errors = cvs;
    if (strings != null) {
      // No violations means success, and no ErrorResult is built.
      if (cvs.isEmpty()) {
        return new SuccessResult();
      }
      errors = cvs.stream()
        .map(v -> {
          // Node names are joined with dots, so a violation on address.city yields the field
          // "address.city".
          String propertyPath = StreamSupport.stream(v.getPropertyPath().spliterator(), false)
            .map(Path.Node::getName)
            .collect(Collectors.joining("."));
          return new ErrorDetail(v.getMessage(), Set.of(propertyPath));
        })
        .collect(Collectors.toSet());
    }

    // Errors sharing a message are merged into one, keeping all their fields
    var grouped = new HashMap<String, ErrorDetail>();
    for (Object item : errors) {
      var error = (ErrorDetail) item;
      if (grouped.containsKey(error.message)) {
        // Merged fields keep first-seen order: message M seen at a and then at b gives fields [a,
        // b].
        Set<String> fields = Stream.concat(grouped.get(error.message).fields.stream(), error.fields.stream())
          .collect(Collectors.toCollection(LinkedHashSet::new));
        grouped.put(error.message, new ErrorDetail(error.message, fields));
      } else {
        grouped.put(error.message, error);
      }
    }

    var ordered = grouped.values().stream()
      .sorted(errorComparator)
      .collect(Collectors.toCollection(LinkedHashSet::new));

    return new ErrorResult(ordered);
  }

  public static void setStrings(String[] strings) {
    ValidationResult.strings = strings;
  }

  public static String[] getStrings() {
    return strings;
  }

  private static String[] strings;

}
