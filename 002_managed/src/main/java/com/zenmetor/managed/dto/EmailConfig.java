/*
 * Holds the subject and body of the enrollment email, bound from JSON and checked as non-blank in
 * the FieldChecks group.
 */
package com.zenmetor.managed.dto;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.zenmetor.managed.dto.groups.FieldChecks;

import jakarta.validation.constraints.NotBlank;

public class EmailConfig implements Form {
	/**
	 * The constraints run only when the FieldChecks group is validated, not under the Default
	 * group.
	 */
	@NotBlank(message = "Email subject is required", groups = FieldChecks.class)
	public String subject;
	@NotBlank(message = "Email body is required", groups = FieldChecks.class)
	public String body;

	@JsonCreator
	public EmailConfig(
		@JsonProperty("subject") final String subject,
		@JsonProperty("from") final String from,
		@JsonProperty("body") final String body
	) {
		this.subject = subject;
		this.body = body;
	}
}
