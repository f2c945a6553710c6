/*
 * A form body listing user group policy ids in their requested order.
 */
package com.zenmetor.managed.dto;

import java.util.List;

public class UserGroupPolicyOrder implements Form {

    public List<String> orderedUserGroupPolicyIds;

}
