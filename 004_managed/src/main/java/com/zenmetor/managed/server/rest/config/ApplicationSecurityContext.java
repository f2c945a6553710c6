package com.zenmetor.managed.server.rest.config;

import com.zenmetor.managed.f.Application;

import jakarta.ws.rs.core.SecurityContext;

import java.security.Principal;

/**
 * Security context of a request authenticated with the API key of an application.
 */
public class ApplicationSecurityContext implements SecurityContext {

    private final ApplicationPrincipal principal;

    public ApplicationSecurityContext(Application application) {
        this.principal = new ApplicationPrincipal(application.id);
    }

    @Override
    public Principal getUserPrincipal() {
        return principal;
    }

    @Override
    public boolean isUserInRole(String role) {
        return false;
    }

    @Override
    public boolean isSecure() {
        return false;
    }

    @Override
    public String getAuthenticationScheme() {
        return null;
    }
}
