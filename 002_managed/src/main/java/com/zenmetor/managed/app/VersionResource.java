/*
 * Answers GET /version with JSON built from the version string that the injected ApplianceInfo
 * reports. One application-scoped instance serves all requests, and the version is read anew on
 * each call.
 */
package com.zenmetor.managed.app;

import com.zenmetor.managed.dto.VersionInfo;
import com.zenmetor.managed.service.ApplianceInfo;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.inject.Inject;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;

/**
 * Returns the version of the running server to a caller of the "rest-api" application.
 */
@ApplicationScoped
@Path("/version")
public class VersionResource {

	@Inject
	private ApplianceInfo appliance;

	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public VersionInfo getVersion() {
		return new VersionInfo(appliance.getVersion());
	}

}
