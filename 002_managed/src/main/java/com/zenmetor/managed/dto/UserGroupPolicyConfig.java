/*
 * Builds a response DTO from a UserGroupPolicy entity. It converts the policy, the application and
 * each user group through their own mappers, and copies the id and priority.
 */
package com.zenmetor.managed.dto;

import com.zenmetor.managed.f.UserGroupPolicy;

import java.util.List;

public class UserGroupPolicyConfig implements Form {

    public String id;
    public PolicyView policy;
    public ApplicationSummary application;
    public List<UserGroupSummary> userGroups;
    public int priority;

    public static UserGroupPolicyConfig fromEntity(UserGroupPolicy userGroupPolicy) {
        var dto = new UserGroupPolicyConfig();
        dto.id = userGroupPolicy.id;
        dto.policy = PolicyView.fromEntity(userGroupPolicy.policy);
        dto.application = ApplicationSummary.fromApplicationEntity(userGroupPolicy.application);
        // Stream.toList returns an unmodifiable list that keeps the entity's group order.
        dto.userGroups = userGroupPolicy.userGroups.stream().map(UserGroupSummary::fromEntity).toList();
        dto.priority = userGroupPolicy.priority;
        return dto;
    }
}
