/*
 * Principal that holds only an application id, which serves as both its name and its application
 * id; the value is kept exactly as given.
 */
package com.zenmetor.managed.server.rest.config;

import java.security.Principal;

/**
 * Principal of a request authenticated with the API key of an application.
 */
public class ApplicationPrincipal implements Principal {

    private final String applicationId;

    public ApplicationPrincipal(String applicationId) {
        this.applicationId = applicationId;
    }

    public String getApplicationId() {
        return applicationId;
    }

    @Override
    public String getName() {
        return applicationId;
    }
}
