/*
 * Hands one lenient mapper, created along with the resolver, to every lookup for the JSON media
 * types it declares.
 */
package com.zenmetor.managed.server.rest.config;

import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.ext.ContextResolver;
import jakarta.ws.rs.ext.Provider;

/**
 * Supplies the lenient object mapper used to (de)serialize JSON requests and responses.
 */
@Provider
@Produces({ MediaType.APPLICATION_JSON, "application/vnd.logintc.v1+json" })
public class ObjectMapperResolver implements ContextResolver<ObjectMapper> {

    // The requested type is ignored, so every type gets the same mapper.
    public ObjectMapper getContext(Class<?> type) {
        return objectMapper;
    }

    // Built once per resolver instance; any change made to the returned mapper affects every later
    // lookup through this resolver.
    ObjectMapper objectMapper = ApiApplication.createLenientObjectMapper();

}
