/*
 * Persists a named, described policy that points to its PolicySettings.
 */
package com.zenmetor.managed.f;

import jakarta.persistence.Entity;
import jakarta.persistence.OneToOne;

import java.time.Instant;

@Entity
public class Policy extends ManagedEntity {

    /**
     * A cap on how many policies may exist; it is not checked in this class.
     */
    public static final int MAX_POLICY_COUNT = 10;

    public String name;
    public String description;

    @OneToOne
    public PolicySettings policySettings;

    public Policy() {
    }
    
    public Policy(String id, Instant tsCreated) {
        super(id, tsCreated);
    }

}
