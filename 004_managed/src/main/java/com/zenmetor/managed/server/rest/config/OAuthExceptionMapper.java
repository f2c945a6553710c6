/*
 * Turns every WebApplicationException the runtime routes here into a JSON ErrorResponse that keeps
 * the exception's status and message.
 */
package com.zenmetor.managed.server.rest.config;

import com.zenmetor.managed.api.payload.ErrorResponse;

import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.ExceptionMapper;
import jakarta.ws.rs.ext.Provider;

/**
 * Maps a {@link WebApplicationException} of the OAuth MFA endpoints to an OAuth error response
 * (RFC 6749 section 5.2) with the response status.
 */
@Provider
public class OAuthExceptionMapper implements ExceptionMapper<WebApplicationException> {

    @Override
    public Response toResponse(WebApplicationException exception) {
        int statusCode = exception.getResponse().getStatus();
        // Only the status class picks the error code: a 404 becomes invalid_request and a 503
        // becomes server_error.
        String error = statusCode >= 500 ? "server_error" : "invalid_request";

        return Response.status(statusCode)
            .type(MediaType.APPLICATION_JSON)
            .entity(ErrorResponse.with(error, exception.getMessage()))
            .build();
    }

}
