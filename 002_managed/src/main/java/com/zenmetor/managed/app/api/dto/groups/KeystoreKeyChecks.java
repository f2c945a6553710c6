/*
 * Empty validation group that includes the web CertificateChecks constraints through inheritance.
 */
package com.zenmetor.managed.app.api.dto.groups;

import com.zenmetor.managed.app.web.dto.groups.CertificateChecks;

public interface KeystoreKeyChecks extends CertificateChecks {
}
