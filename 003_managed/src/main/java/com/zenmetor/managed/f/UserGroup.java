/*
 * Persists a named user group that owns its many-to-many link to users, stored in the
 * UserGroup_User join table.
 */
package com.zenmetor.managed.f;

import jakarta.persistence.Entity;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.JoinTable;
import jakarta.persistence.ManyToMany;

import java.time.Instant;
import java.util.Set;

@Entity
public class UserGroup extends ManagedEntity {

    public static final int MAX_GROUPS_COUNT = 250;

    public String name;
    public String description;

    /**
     * Owning side of User.groups: changes to this set, not to User.groups, are what update the
     * join table.
     */
    @ManyToMany
    @JoinTable(
        name = "UserGroup_User",
        joinColumns = @JoinColumn(name = "userGroup_id"),
        inverseJoinColumns = @JoinColumn(name = "user_id")
    )
    public Set<User> users;

    public UserGroup() { }

    public UserGroup(String id, Instant now) {
        super(id, now);
    }
    
}
