/*
 * Error payload whose description serializes as error_description, with a factory that sets the
 * error and its description in one call.
 */
package com.zenmetor.managed.api.payload;

import com.fasterxml.jackson.annotation.JsonProperty;

public class ErrorResponse implements AuthenticationPayload {
    public String error;

    @JsonProperty("error_description")
    public String errorDescription;

    public static ErrorResponse with(String error, String description) {
        var response = new ErrorResponse();
        response.error = error;
        response.errorDescription = description;
        return response;
    }
}
