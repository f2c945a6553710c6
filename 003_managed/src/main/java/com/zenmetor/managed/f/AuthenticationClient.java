/*
 * Binds an authentication client API key to a single user through a one-to-one relation.
 */
package com.zenmetor.managed.f;

import jakarta.persistence.Entity;
import jakarta.persistence.OneToOne;

import java.time.Instant;

@Entity
public class AuthenticationClient extends ManagedEntity {

    @OneToOne
    public User user;

    public String apiKey;

    public AuthenticationClient(String id, Instant tsCreated) {
        super(id, tsCreated);
    }

    public AuthenticationClient() {
    }

}
