/*
 * Pairs a policy id with a list of user group ids, unvalidated.
 */
package com.zenmetor.managed.dto;

import java.util.List;

public class PolicyGroupAssignment implements Form {
    public String policyId;
    public List<String> userGroupIds;
}
