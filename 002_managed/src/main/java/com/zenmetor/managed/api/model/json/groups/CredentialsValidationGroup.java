/*
 * Empty validation group that includes the CredentialsGroup constraints through inheritance.
 */
package com.zenmetor.managed.api.model.json.groups;

import com.zenmetor.managed.web.api.dto.groups.CredentialsGroup;

public interface CredentialsValidationGroup extends CredentialsGroup {
}
