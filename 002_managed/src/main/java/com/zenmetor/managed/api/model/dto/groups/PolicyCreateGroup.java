/*
 * Empty group of the same simple name that inherits the app API PolicyCreateGroup's constraints.
 */
package com.zenmetor.managed.api.model.dto.groups;

public interface PolicyCreateGroup extends com.zenmetor.managed.app.api.dto.groups.PolicyCreateGroup {
}
