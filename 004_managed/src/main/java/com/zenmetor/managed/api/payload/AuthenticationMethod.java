package com.zenmetor.managed.api.payload;

import java.util.Set;

public class AuthenticationMethod {

    /**
     * The type of selectable authentication method.
     */
    public AuthenticationType type;

    /**
     * The categories of authentication that this challenge belongs to.
     */
    public Set<AuthenticationCategory> categories;

    /**
     * The id of this challenge.
     */
    public String id;
    public String label;
    public ChallengeProperties properties;
}
