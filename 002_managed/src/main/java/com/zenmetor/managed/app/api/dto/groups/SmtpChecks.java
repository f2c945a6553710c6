/*
 * Empty group of the same simple name that inherits the web SmtpChecks constraints.
 */
package com.zenmetor.managed.app.api.dto.groups;

public interface SmtpChecks extends com.zenmetor.managed.app.web.dto.groups.SmtpChecks {
}
