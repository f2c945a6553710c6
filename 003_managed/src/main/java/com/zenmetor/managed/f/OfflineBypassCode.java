/*
 * Stores an offline bypass code for a user, application and machine identifier, with a flag saying
 * whether it expires.
 */
package com.zenmetor.managed.f;

import jakarta.persistence.Entity;
import jakarta.persistence.ManyToOne;

import java.time.Instant;

@Entity
public class OfflineBypassCode extends ManagedEntity {

    @ManyToOne
    public Application application;

    @ManyToOne
    public User user;

    public String machineIdentifier;
    public String code;
    /**
     * The expires flag and the nullable tsExpiry are separate fields, and this class does not keep
     * them in step.
     */
    public boolean expires;
    public Long tsExpiry;

    public OfflineBypassCode() {
    }
    
    public OfflineBypassCode(String id, Instant tsCreated) {
        super(id, tsCreated);
    }

}
