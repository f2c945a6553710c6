/*
 * Empty validation group that includes the LdapChecks constraints through inheritance.
 */
package com.zenmetor.managed.app.api.dto.groups;

import com.zenmetor.managed.dto.groups.LdapChecks;

public interface AdministratorConnectionChecks extends LdapChecks {
}
