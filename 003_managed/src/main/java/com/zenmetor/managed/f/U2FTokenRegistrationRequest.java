/*
 * Persists a pending U2F registration request as JSON with its user handle, and the three-argument
 * constructor sets id, time and user together.
 */
package com.zenmetor.managed.f;

import jakarta.persistence.Entity;
import jakarta.persistence.ManyToOne;

import java.time.Instant;

@Entity
public class U2FTokenRegistrationRequest extends ManagedEntity {

    public String userHandle;
    public String registrationRequestJSON;

    @ManyToOne
    public User user;

    public U2FTokenRegistrationRequest() { }

    public U2FTokenRegistrationRequest(String id, Instant now, User user) {
        super(id, now);
        this.user = user;
    }

}
