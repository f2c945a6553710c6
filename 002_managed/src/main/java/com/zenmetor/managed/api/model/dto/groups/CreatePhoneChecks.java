/*
 * Empty validation group that includes the ItemRequestGroup constraints through inheritance.
 */
package com.zenmetor.managed.api.model.dto.groups;

import com.zenmetor.managed.web.api.dto.groups.ItemRequestGroup;

public interface CreatePhoneChecks extends ItemRequestGroup {
}
