/*
 * Turns any WebApplicationException into a response that keeps the exception's HTTP status but
 * sets the body to the exception message, which may be null.
 */
package com.zenmetor.managed.app;

import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.ExceptionMapper;
import jakarta.ws.rs.ext.Provider;

@Provider
public class WebExceptionMapper implements ExceptionMapper<WebApplicationException> {

	@Override
	public Response toResponse(WebApplicationException exception) {
		return Response.status(exception.getResponse().getStatus()).entity(exception.getMessage()).build();
	}

}
