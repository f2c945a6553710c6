/*
 * Persists an assignment of a Policy to user groups for one Application, with an integer priority.
 * The group links are kept in the UserGroupPolicy_UserGroup join table, which this side owns.
 */
package com.zenmetor.managed.f;

import jakarta.persistence.Entity;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.JoinTable;
import jakarta.persistence.ManyToMany;
import jakarta.persistence.ManyToOne;

import java.time.Instant;
import java.util.Set;

@Entity
public class UserGroupPolicy extends ManagedEntity {

    /**
     * ManyToOne, so several assignments can point at the same policy or application.
     */
    @ManyToOne
    public Policy policy;

    @ManyToOne
    public Application application;

    @ManyToMany
    @JoinTable(
        name = "UserGroupPolicy_UserGroup",
        joinColumns = @JoinColumn(name = "userGroupPolicy_id"),
        inverseJoinColumns = @JoinColumn(name = "userGroup_id")
    )
    public Set<UserGroup> userGroups;

    public int priority;

    public UserGroupPolicy() { }

    public UserGroupPolicy(String id, Instant now) {
        super(id, now);
    }

}
