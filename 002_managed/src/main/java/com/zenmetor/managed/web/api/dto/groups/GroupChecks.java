/*
 * An empty marker interface with no members; only its type identity matters.
 */
package com.zenmetor.managed.web.api.dto.groups;

public interface GroupChecks {
}
