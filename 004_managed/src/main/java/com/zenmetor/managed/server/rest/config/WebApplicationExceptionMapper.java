package com.zenmetor.managed.server.rest.config;

import com.zenmetor.managed.api.payload.Notification;

import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.ExceptionMapper;
import jakarta.ws.rs.ext.Provider;

/**
 * Maps a {@link WebApplicationException} to a response. Responses that already carry a
 * {@link Notification} are returned as they are; otherwise the exception message is sent with the
 * response status.
 */
@Provider
public class WebApplicationExceptionMapper implements ExceptionMapper<WebApplicationException> {

    @Override
    public Response toResponse(WebApplicationException exception) {
        int statusCode;

        boolean isApiClient = exception.getResponse().getEntity() instanceof Notification;

        if (isApiClient) {
            return exception.getResponse();
        } else {
            statusCode = exception.getResponse().getStatus();
        }

        return Response.status(statusCode).entity(exception.getMessage()).build();
    }

}
