/*
 * Configures the JAX-RS application under the oauth/mfa path with its own exception mapper, the
 * shared lenient JSON provider and mapper resolver, and one OAuth MFA resource. Unlike
 * ApiApplication, it registers neither ApiKeyFilter nor WebApplicationExceptionMapper.
 */
package com.zenmetor.managed.server.rest.config;

import com.zenmetor.managed.iframe.OAuthMfaResource;

import jakarta.ws.rs.ApplicationPath;
import jakarta.ws.rs.core.Application;

import java.util.HashSet;
import java.util.Set;

/**
 * Application registering the resources and providers of the OAuth MFA endpoints.
 */
@ApplicationPath("oauth/mfa")
public class MfaApplication extends Application {

    public Set<Class<?>> getClasses() {
        Set<Class<?>> classes = new HashSet<>();

        classes.add(OAuthExceptionMapper.class);
        classes.add(LenientJsonProvider.class);
        classes.add(ObjectMapperResolver.class);
        classes.add(OAuthMfaResource.class);

        return classes;
    }

    public Set<Object> getSingletons() {
        Set<Object> singletons = new HashSet<>();
        return singletons;
    }

}
