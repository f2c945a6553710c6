/*
 * Empty validation group that includes the WebAuthnChecks constraints through inheritance.
 */
package com.zenmetor.managed.app.api.dto.groups;

import com.zenmetor.managed.app.web.dto.groups.WebAuthnChecks;

public interface U2fChecks extends WebAuthnChecks {
}
