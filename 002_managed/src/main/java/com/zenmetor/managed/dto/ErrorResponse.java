/*
 * Failure response, constructed with success false, that holds a non-null set of ErrorDetails.
 * Every constructor and withError lead into the JSON creator, which rejects a null set.
 */
package com.zenmetor.managed.dto;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.Objects;
import java.util.Set;

public class ErrorResponse extends ApiResponse {
    public Set<ErrorDetails> errors;

    @JsonCreator
    public ErrorResponse(@JsonProperty("errors") Set<ErrorDetails> errors) {
        super(false);
        // requireNonNull throws NullPointerException at construction instead of letting a null set
        // reach serialization.
        this.errors = Objects.requireNonNull(errors);
    }

    public ErrorResponse() {
        // Collections.emptySet is immutable, so adding to errors on this instance throws
        // UnsupportedOperationException.
        this(Collections.emptySet());
    }

    public ErrorResponse(ErrorDetails error) {
        // Set.of rejects a null element and gives an immutable one-entry set.
        this(Set.of(error));
    }

    public ErrorResponse(String error) {
        this(new ErrorDetails(error));
    }

    public static ErrorResponse withError(String message, String... fields) {
        return new ErrorResponse(new ErrorDetails(message, fields));
    }
}
