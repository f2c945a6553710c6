/*
 * Empty group of the same simple name that inherits the app API PolicyUpdateGroup's constraints.
 */
package com.zenmetor.managed.api.model.dto.groups;

public interface PolicyUpdateGroup extends com.zenmetor.managed.app.api.dto.groups.PolicyUpdateGroup {
}
