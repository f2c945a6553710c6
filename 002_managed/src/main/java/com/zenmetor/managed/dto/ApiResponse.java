/*
 * Base JSON response with a success flag, plus factories that turn error sets or Bean Validation
 * constraint violations into responses. fromErrors and fromViolations both return
 * DefaultEnabledSettings when their input is empty and an ErrorResponse otherwise. fromViolations
 * turns each violation's property path into a dotted field name and merges violations that share a
 * message. It then orders the merged entries with errorComparator into an insertion-ordered set.
 * The static validationEnabled flag is shared across the class rather than held per instance, and
 * it starts false.
 */
package com.zenmetor.managed.dto;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.validation.ConstraintViolation;
import jakarta.validation.Path;

import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

public class ApiResponse implements Form {

    public boolean success;

    static {
        // Runs before the field declaration below, which has no initializer of its own, so the
        // flag keeps the false set here.
        setValidationEnabled(false);
    }
    private static boolean validationEnabled;

    /**
     * Changes the flag for all callers at once, since it is static, and no synchronization guards
     * it.
     */
    public static void setValidationEnabled(boolean setValidationEnabled) {
        ApiResponse.validationEnabled = setValidationEnabled;
    }

    public static boolean isValidationEnabled() {
        return ApiResponse.validationEnabled;
    }

    public static boolean isValidationDisabled() {
        return !isValidationEnabled();
    }

    @JsonCreator
    public ApiResponse(@JsonProperty("success") boolean success) {
        this.success = success;
    }

    /**
     * errors must be non-null; an empty set gives DefaultEnabledSettings rather than an
     * ErrorResponse with no entries.
     */
    public static ApiResponse fromErrors(Set<ErrorDetails> errors) {

        if (errors.isEmpty()) {
            return new DefaultEnabledSettings();
        }
        return new ErrorResponse(errors);
    }

    public static <T> ApiResponse fromViolations(Set<ConstraintViolation<T>> violations) {

        if (violations.isEmpty()) {
            return new DefaultEnabledSettings();
        }

        Set<ErrorDetails> errorDetailsSet = violations
                .stream()
                .map((constraintViolation) -> {
                    // Joins the path node names with dots, so nodes bind and baseDn give the field
                    // name bind.baseDn.
                    String field = StreamSupport.stream(constraintViolation.getPropertyPath().spliterator(), false)
                            .map(Path.Node::getName)
                            .collect(Collectors.joining("."));
                    return new ErrorDetails(constraintViolation.getMessage(), Set.of(field));
                })
                .collect(Collectors.toSet());

        Map<String, ErrorDetails> errorDetailsMap = new HashMap<>();

        // Merge errors sharing the same message into one entry with all their fields
        for (ErrorDetails currentErrorDetail : errorDetailsSet) {
            // When a message is already present, its fields and the new ones are merged into a
            // fresh entry that replaces it. For example, "Base DN is required" on field a and then
            // on field b becomes one entry with fields a and b, and the LinkedHashSet drops
            // repeated names.
            if (errorDetailsMap.containsKey(currentErrorDetail.message)) {
                Set<String> errors = Stream
                        .concat(errorDetailsMap.get(currentErrorDetail.message).fields.stream(),
                                currentErrorDetail.fields.stream())
                        .collect(Collectors.toCollection(LinkedHashSet::new));
                errorDetailsMap.put(currentErrorDetail.message, new ErrorDetails(currentErrorDetail.message, errors));
            } else {
                errorDetailsMap.put(currentErrorDetail.message, currentErrorDetail);
            }
        }

        Collection<ErrorDetails> errorDetailsList = errorDetailsMap.values();

        // Sorting comes before collecting so that the LinkedHashSet keeps the comparator's order
        // when serialized.
        Set<ErrorDetails> deDuped = errorDetailsList.stream()
                .sorted(errorComparator)
                .collect(Collectors.toCollection(LinkedHashSet::new));

        return new ErrorResponse(deDuped);
    }

    // Orders by field count, then by first sorted field, then by message
    private static Comparator<ErrorDetails> errorComparator = (a, b) -> {

        // Equal entries compare as 0 straight away and skip the field and message checks.
        int initComparison = a.equals(b) ? 1 : 0;
        if (initComparison != 0) {
            return 0;
        }

        // Fewer fields sort first, so an entry with fields {a} comes before one with {a, b}.
        int mainComparison = a.fields.size() - b.fields.size();
        if (mainComparison != 0) {
            return mainComparison;
        }

        if (a.fields.size() > 0) {
            if (b.fields.size() > 0) {
                // With equal counts, the alphabetically smallest field of each entry is compared.
                // For example, {b, x} against {a, z} compares b with a, so the second entry sorts
                // first. When both entries have no fields, this step is skipped and the message
                // decides.
                mainComparison = a.fields.stream().sorted().collect(Collectors.toList()).get(0)
                        .compareTo(b.fields.stream().sorted().collect(Collectors.toList()).get(0));
            }
        }
        if (mainComparison != 0) {
            return mainComparison;
        }

        return a.message.compareTo(b.message);
    };

}
