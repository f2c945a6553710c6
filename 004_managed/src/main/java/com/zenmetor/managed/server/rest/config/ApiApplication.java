/*
 * Configures the JAX-RS application served under the api path and builds the lenient Jackson
 * mapper used by the JSON provider and the mapper resolver. getClasses registers the exception
 * mapper, JSON provider, mapper resolver, API key filter and five resources, and no singleton
 * instances are supplied. The mapper tolerates malformed or unexpected input instead of failing on
 * it.
 */
package com.zenmetor.managed.server.rest.config;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zenmetor.managed.iframe.ApplicationResource;
import com.zenmetor.managed.iframe.IframeResource;
import com.zenmetor.managed.iframe.IframeUserResource;
import com.zenmetor.managed.iframe.OrganizationResource;
import com.zenmetor.managed.iframe.PingResource;

import jakarta.ws.rs.ApplicationPath;
import jakarta.ws.rs.core.Application;

import java.util.HashSet;
import java.util.Set;

/**
 * Application registering the resources and providers of the API under the "api" path.
 */
@ApplicationPath("api")
public class ApiApplication extends Application {

    /**
     * Returns a fresh set on every call, so a caller that changes it does not alter what later
     * calls return.
     */
    public Set<Class<?>> getClasses() {
        Set<Class<?>> classes = new HashSet<>();

        classes.add(WebApplicationExceptionMapper.class);
        classes.add(LenientJsonProvider.class);
        classes.add(ObjectMapperResolver.class);
        classes.add(ApiKeyFilter.class);
        classes.add(PingResource.class);
        classes.add(ApplicationResource.class);
        classes.add(OrganizationResource.class);
        classes.add(IframeResource.class);
        classes.add(IframeUserResource.class);

        return classes;
    }

    /**
     * Always empty: every component is registered by class, leaving the runtime to create the
     * instances.
     */
    public Set<Object> getSingletons() {
        Set<Object> singletons = new HashSet<>();
        return singletons;
    }

    /**
     * Builds a new, separately configured mapper on each call; LenientJsonProvider calls it on
     * every mapper lookup, while ObjectMapperResolver keeps the one it got when it was created.
     */
    static ObjectMapper createLenientObjectMapper() {
        ObjectMapper mapper = new ObjectMapper();
        // A string that cannot become a boxed Integer is read as -1, so a value of abc for an
        // Integer property yields -1 instead of an error.
        mapper.addHandler(new WeirdStringHandler());
        // Properties whose value is null are left out of the written JSON.
        mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        // This and the next eight settings make those input problems non-fatal, for example
        // unknown properties are skipped and a null for a primitive field leaves its default
        // value.
        mapper.configure(DeserializationFeature.FAIL_ON_IGNORED_PROPERTIES, false);
        mapper.configure(DeserializationFeature.FAIL_ON_INVALID_SUBTYPE, false);
        mapper.configure(DeserializationFeature.FAIL_ON_MISSING_CREATOR_PROPERTIES, false);
        mapper.configure(DeserializationFeature.FAIL_ON_MISSING_EXTERNAL_TYPE_ID_PROPERTY, false);
        mapper.configure(DeserializationFeature.FAIL_ON_NULL_CREATOR_PROPERTIES, false);
        mapper.configure(DeserializationFeature.FAIL_ON_NULL_FOR_PRIMITIVES, false);
        mapper.configure(DeserializationFeature.FAIL_ON_NUMBERS_FOR_ENUMS, false);
        mapper.configure(DeserializationFeature.FAIL_ON_READING_DUP_TREE_KEY, false);
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        return mapper;
    }
    static {
        // The block comes before the field's declaration, so it goes through the accessors;
        // because the field has no initializer, the two-slot array set here is not replaced later
        // during class initialization.
        if (getStrings() == null)           setStrings(new String[2]);
    }
    public static void setStrings(String[] newStrings) {
        strings = newStrings;
    }
    public static String[] getStrings() {
        return strings;
    }
    private static String[] strings;
}
