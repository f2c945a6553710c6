/*
 * Empty group of the same simple name that inherits the web KeystoreChecks constraints.
 */
package com.zenmetor.managed.app.api.dto.groups;

public interface KeystoreChecks extends com.zenmetor.managed.app.web.dto.groups.KeystoreChecks {
}
