/*
 * Empty group combining certificate, LDAP and bind-credential checks; validating with it runs the
 * constraints of all three.
 */
package com.zenmetor.managed.app.api.dto.groups;

import com.zenmetor.managed.dto.groups.CertificateChecks;
import com.zenmetor.managed.web.api.dto.groups.BindCredentialsChecks;
import com.zenmetor.managed.web.api.dto.groups.LdapValidationGroup;

public interface AdministratorChecks extends CertificateChecks, LdapValidationGroup, BindCredentialsChecks {
}
