/*
 * Links one Application to one Policy. The application side is one-to-one, while a single policy
 * may be shared by many such links.
 */
package com.zenmetor.managed.f;

import jakarta.persistence.Entity;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToOne;

import java.time.Instant;

@Entity
public class ApplicationPolicy extends ManagedEntity {

    @ManyToOne
    public Policy policy;

    @OneToOne
    public Application application;

    public ApplicationPolicy() {
    }
    
    public ApplicationPolicy(String id, Instant tsCreated) {
        super(id, tsCreated);
    }

}
