/*
 * Holds the scheme, host and port on which the enrollment portal is served, bound from JSON and
 * checked in the FieldChecks group. The scheme is stored as a string so that @NotBlank can check
 * it.
 */
package com.zenmetor.managed.dto;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.zenmetor.managed.validation.ValidHost;
import com.zenmetor.managed.validation.ValidPort;
import com.zenmetor.managed.dto.groups.FieldChecks;
import com.zenmetor.managed.f.EnrollmentPortalSettings.HttpSchemes;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

public class HttpConfig implements Form {
	@NotBlank(message = "HTTP scheme is required", groups = FieldChecks.class)
	public String scheme;
	@NotBlank(message = "HTTP host is required", groups = FieldChecks.class)
	@ValidHost(message = "Host must be a valid hostname or IPv4 address", groups = FieldChecks.class)
	public String host;
	@NotNull(message = "HTTP port is required", groups = FieldChecks.class)
	@ValidPort(message = "Port must be a valid number", groups = FieldChecks.class)
	public int port;

	@JsonCreator
	public HttpConfig(
		@JsonProperty("scheme") final HttpSchemes scheme,
		@JsonProperty("host") final String host,
		@JsonProperty("port") final int port
	) {
		this.scheme = scheme == null ? null : scheme.name();
		this.host = host;
		this.port = port;
	}
}
