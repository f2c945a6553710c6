/*
 * Persists a pending U2F assertion request as JSON for one user, and the three-argument
 * constructor sets id, time and user together.
 */
package com.zenmetor.managed.f;

import jakarta.persistence.Entity;
import jakarta.persistence.ManyToOne;

import java.time.Instant;

@Entity
public class U2FTokenAssertionRequest extends ManagedEntity {

    public String assertionRequestJSON;

    @ManyToOne
    public User user;

    public U2FTokenAssertionRequest() { }

    public U2FTokenAssertionRequest(String id, Instant now, User user) {
        super(id, now);
        this.user = user;
    }

}
