/*
 * Security context that keeps only the application's id, wrapped in an ApplicationPrincipal, and
 * the secure flag chosen by the caller.
 */
package com.zenmetor.managed.server.rest.config;

import com.zenmetor.managed.f.Application;

import jakarta.ws.rs.core.SecurityContext;

import java.security.Principal;

/**
 * Security context of a request authenticated with the API key of an application.
 */
public class ApplicationSecurityContext implements SecurityContext {

    private final ApplicationPrincipal principal;
    private final boolean secure;

    public ApplicationSecurityContext(Application application, boolean secure) {
        this.principal = new ApplicationPrincipal(application.id);
        this.secure = secure;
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
        return secure;
    }

    @Override
    public String getAuthenticationScheme() {
        return null;
    }
}
