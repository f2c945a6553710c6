/*
 * Empty validation group that includes the SmtpConfigChecks constraints through inheritance.
 */
package com.zenmetor.managed.app.api.dto.groups;

import com.zenmetor.managed.app.web.dto.groups.SmtpConfigChecks;

public interface SmtpConnectionChecks extends SmtpConfigChecks {
}
