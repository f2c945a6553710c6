/*
 * Grants one user delegated access over a set of users and a set of groups. Each set has its own
 * enable flag and a declared size cap, and each is stored in its own join table.
 */
package com.zenmetor.managed.f;

import jakarta.persistence.Entity;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.JoinTable;
import jakarta.persistence.ManyToMany;
import jakarta.persistence.OneToOne;

import java.time.Instant;
import java.util.LinkedHashSet;
import java.util.Set;

@Entity
public class DelegatedAccess extends ManagedEntity {

    /**
     * The limits are not enforced on the sets here; callers must check them before adding.
     */
    public static final int MAX_USERS = 20;
    public static final int MAX_GROUPS = 20;

    /**
     * The non-null, unique join column gives each user at most one DelegatedAccess row.
     */
    @OneToOne
    @JoinColumn(name = "user_id", nullable = false, unique = true)
    public User user;

    public boolean usersEnabled;
    public boolean groupsEnabled;

    @ManyToMany
    @JoinTable(
        name = "DelegatedAccess_User",
        joinColumns = @JoinColumn(name = "delegatedAccess_id"),
        inverseJoinColumns = @JoinColumn(name = "user_id")
    )
    public Set<User> users = new LinkedHashSet<User>();

    @ManyToMany
    @JoinTable(
        name = "DelegatedAccess_UserGroup",
        joinColumns = @JoinColumn(name = "delegatedAccess_id"),
        inverseJoinColumns = @JoinColumn(name = "userGroup_id")
    )
    public Set<UserGroup> groups = new LinkedHashSet<UserGroup>();

    public DelegatedAccess() {
    }

    public DelegatedAccess(String id, Instant tsCreated) {
        super(id, tsCreated);
    }

}
