/*
 * ErrorResponse that also carries aliases and a fileIndex; JSON omits aliases when null or empty
 * and omits fileIndex when null. fromViolations reuses ApiResponse.fromViolations, so entries are
 * merged and sorted the same way, and wraps the result only when it is an ErrorResponse.
 */
package com.zenmetor.managed.dto;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.validation.ConstraintViolation;

import java.util.List;
import java.util.Set;

public class ValidationErrorResponse extends ErrorResponse {

    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public List<String> aliases;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    public Integer fileIndex;


    @JsonCreator
    public ValidationErrorResponse(
            @JsonProperty("errors") Set<ErrorDetails> errors,
            @JsonProperty("aliases") List<String> aliases,
            @JsonProperty("fileIndex") Integer fileIndex) {
        super(errors);
        this.aliases = aliases;
        this.fileIndex = fileIndex;
    }

    public ValidationErrorResponse(Set<ErrorDetails> errors, List<String> aliases) {
        this(errors, aliases, null);
    }

    public ValidationErrorResponse(ErrorDetails error) {
        // List.of() is empty and immutable, so aliases are left out of the JSON for this form.
        this(Set.of(error), List.of(), null);
    }

    public static <T> ApiResponse fromViolations(Set<ConstraintViolation<T>> violations, List<String> aliases) {
        ApiResponse apiResponse = ApiResponse.fromViolations(violations);
        // An empty violation set returns DefaultEnabledSettings unchanged and the aliases are
        // dropped; otherwise the merged, sorted errors are rewrapped with the aliases and a null
        // fileIndex.
        return !(apiResponse instanceof ErrorResponse) ? apiResponse : new ValidationErrorResponse(((ErrorResponse) apiResponse).errors, aliases);
    }
}
