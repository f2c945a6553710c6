/*
 * Empty validation group that includes the CsvChecks constraints through inheritance.
 */
package com.zenmetor.managed.api.model.dto.groups;

import com.zenmetor.managed.web.api.dto.groups.CsvChecks;

public interface ImportUsersChecks extends CsvChecks {
}
