/*
 * Reads, validates and updates the appliance's NTP settings for administrators. Reads come
 * straight from the NtpConfig that ApplianceInfo returns. Writes validate the body against the
 * BYODManaged group, apply the config, then record an audit entry naming the logged-in
 * administrator. validateNtp runs the same check without applying anything, so a client can test
 * its input before saving.
 */
package com.zenmetor.managed.api.users;

import static com.zenmetor.managed.f.AdminLog.newBuilder;
import static jakarta.ws.rs.core.MediaType.APPLICATION_JSON;
import static jakarta.ws.rs.core.Response.status;
import static jakarta.ws.rs.core.Response.Status.BAD_REQUEST;
import static jakarta.ws.rs.core.Response.Status.OK;

import com.zenmetor.managed.dto.ApiResponse;
import com.zenmetor.managed.dto.NtpSettings;
import com.zenmetor.managed.dto.NtpSettings2;
import com.zenmetor.managed.dto.TimeSettings;
import com.zenmetor.managed.api.model.dto.groups.BYODManaged;
import com.zenmetor.managed.validation2.ValidatorFacade;
import com.zenmetor.managed.app.security.AdminOnly;
import com.zenmetor.managed.api.web.security.ApplianceAccess;
import com.zenmetor.managed.app.security.SessionBound;
import com.zenmetor.managed.f.AdminLog.Action;
import com.zenmetor.managed.f.AdminLog.Actor;
import com.zenmetor.managed.service.ApplianceInfo;
import com.zenmetor.managed.audit.AuditListener;
import com.zenmetor.managed.service.NtpConfig;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.inject.Inject;
import jakarta.validation.ConstraintViolation;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.SecurityContext;

import java.util.Set;

@SessionBound
@AdminOnly
@ApplianceAccess
@Path("appliance/settings")
@ApplicationScoped
public class NtpSettingsResource {
	
	@Inject
	private ApplianceInfo applianceInfo;
	@Inject
	private AuditListener auditLog;
	@Context
	private SecurityContext securityContext;
	
	@GET
	@Path("")
	@Produces(APPLICATION_JSON)
	public TimeSettings getSettings() {
		NtpConfig cfg = this.applianceInfo.getNtpConfig();
		// Same values as getNtp, wrapped in TimeSettings for the general settings view.
		return new TimeSettings(new NtpSettings2(cfg.getEnabled(), cfg.getServers()));
	}
	
	@GET
	@Path("ntp")
	@Produces(APPLICATION_JSON)
	public NtpSettings getNtp() {
		NtpConfig cfg = this.applianceInfo.getNtpConfig();
		return new NtpSettings(cfg.getEnabled(), cfg.getServers());
	}
	
	@PUT
	@Path("ntp")
	@Consumes(APPLICATION_JSON)
	@Produces(APPLICATION_JSON)
	public Response updateNtp(NtpSettings settings) {
		// Only constraints in the BYODManaged group are checked.
		Set<ConstraintViolation<NtpSettings>> violations = new ValidatorFacade().validate(settings, BYODManaged.class);
		if (violations.isEmpty()) {
			// Reached only when there are no violations, so invalid settings never reach the
			// appliance.
			NtpConfig cfg = new NtpConfig(settings.enabled, settings.servers);
			applianceInfo.applyNtp(cfg);
			// Logged after applyNtp, so if applying throws, no audit entry is written; the
			// administrator name comes from the request's principal.
			auditLog.onAdminLog(newBuilder(Action.EDIT_NTP_SETTINGS)
					.actor(Actor.ADMINISTRATOR)
					.administrator(this.securityContext.getUserPrincipal().getName())
					.build());
		}
		// On success the body is built from an empty violation set; on failure it lists each
		// violation with status 400.
		return status(violations.isEmpty() ? OK : BAD_REQUEST)
			.entity(ApiResponse.fromViolations(violations))
			.build();
	}
	
	@POST
	@Path("ntp/validations")
	@Consumes(APPLICATION_JSON)
	@Produces(APPLICATION_JSON)
	public Response validateNtp(NtpSettings settings) {
		Set<ConstraintViolation<NtpSettings>> violations = new ValidatorFacade().validate(settings, BYODManaged.class);
		// Same check as updateNtp, but nothing is applied or logged.
		return status(violations.isEmpty() ? OK : BAD_REQUEST).entity(ApiResponse.fromViolations(violations)).build();
	}
	
}
