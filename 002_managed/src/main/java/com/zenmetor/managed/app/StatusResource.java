/*
 * Answers GET /status with a JSON body whose status is always "OK". The only signal is that the
 * method was reached; no other component is checked.
 */
package com.zenmetor.managed.app;

import com.zenmetor.managed.dto.StatusDto;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;

/**
 * Tells a caller of the "rest-api" application that the server is up.
 */
@ApplicationScoped
@Path("/status")
public class StatusResource {

	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public StatusDto getStatus() {
		StatusDto status = new StatusDto();
		status.status = "OK";
		return status;
	}

}
