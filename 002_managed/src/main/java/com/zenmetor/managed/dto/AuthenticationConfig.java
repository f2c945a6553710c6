/*
 * Carries the authentication methods submitted for the enrollment portal, bound from JSON through
 * the annotated constructor. EnrollmentPortalConfig copies these flags onto
 * EnrollmentPortalSettings only when the portal is enabled.
 */
package com.zenmetor.managed.dto;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.zenmetor.managed.dto.groups.FieldChecks;

import jakarta.validation.constraints.NotNull;

public class AuthenticationConfig implements Form {
	@NotNull(message = "Software Token enablement is required", groups = FieldChecks.class)
	public boolean softwareTokenEnabled;
	@NotNull(message = "Passcode Grid enablement is required", groups = FieldChecks.class)
	public boolean passcodeGridEnabled;
	/**
	 * Kept as a raw string with no constraint here; EnrollmentPortalConfig turns it into a
	 * PasscodeGridExpiration through PasscodeGridExpiration.fromString.
	 */
	public String passcodeGridExpiration;
	@NotNull(message = "Security Key enablement is required", groups = FieldChecks.class)
	public boolean u2fTokenEnabled;
	@NotNull(message = "Authentication Client enablement is required", groups = FieldChecks.class)
	public boolean authenticationClientEnabled;

	@JsonCreator
	public AuthenticationConfig(
		@JsonProperty("softwareTokenEnabled") final boolean softwareTokenEnabled,
		@JsonProperty("passcodeGridEnabled") final boolean passcodeGridEnabled,
		@JsonProperty("passcodeGridExpiration") final String passcodeGridExpiration,
		@JsonProperty("u2fTokenEnabled") final boolean u2fTokenEnabled,
		@JsonProperty("authenticationClientEnabled") final boolean authenticationClientEnabled
	) {
		this.softwareTokenEnabled = softwareTokenEnabled;
		this.passcodeGridEnabled = passcodeGridEnabled;
		this.passcodeGridExpiration = passcodeGridExpiration;
		this.u2fTokenEnabled = u2fTokenEnabled;
		this.authenticationClientEnabled = authenticationClientEnabled;
	}
}
