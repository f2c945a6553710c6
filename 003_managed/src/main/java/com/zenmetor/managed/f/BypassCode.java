/*
 * Stores a user's bypass code with an optional expiry and a count of uses allowed against uses
 * made.
 */
package com.zenmetor.managed.f;

import jakarta.persistence.Entity;
import jakarta.persistence.ManyToOne;

import java.time.Instant;

@Entity
public class BypassCode extends ManagedEntity {

    /**
     * A per-user cap declared for callers; this class itself does not count the codes.
     */
    public static final int USER_BYPASS_CODE_LIMIT = 5;

    @ManyToOne
    public User user;

    public String code;
    /**
     * Boxed, so null expresses a code with no expiry.
     */
    public Long tsExpiry;

    public int usesAllowed;
    public int usesCount;

    public BypassCode() {
    }

    public BypassCode(String id, Instant tsCreated) {
        super(id, tsCreated);
    }

}
