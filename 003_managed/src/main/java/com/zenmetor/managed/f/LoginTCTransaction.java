/*
 * Records a login transaction for a user and application, with a login identifier, an approval
 * timestamp and the authenticating user's id.
 */
package com.zenmetor.managed.f;

import jakarta.persistence.Entity;
import jakarta.persistence.ManyToOne;

import java.time.Instant;

@Entity
public class LoginTCTransaction extends ManagedEntity {

    @ManyToOne
    public Application application;

    @ManyToOne
    public User user;

    public String loginIdentifier;
    /**
     * A primitive long, so an unapproved transaction reads as 0 instead of null.
     */
    public long tsApproved;
    public String authenticationUserId;

    public LoginTCTransaction() {
    }

    public LoginTCTransaction(String id, Instant tsCreated) {
        super(id, tsCreated);
    }

}
