package com.zenmetor.managed.server.rest.config;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.jakarta.rs.json.JacksonJsonProvider;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.ext.Provider;

@Provider
@Consumes({ MediaType.APPLICATION_JSON, "application/vnd.logintc.v1+json", "text/plain; charset=UTF-8" })
public class LenientJsonProvider extends JacksonJsonProvider {

    /*
     * Every media type is accepted so that this provider also handles the
     * server-specific content types it is registered for.
     */
    protected boolean hasMatchingMediaType(MediaType mediaType) {
        return true;
    }

    /*
     * Always uses a new lenient object mapper.
     * 
     * See {@link #hasMatchingMediaType(MediaType)}
     */
    protected ObjectMapper _locateMapperViaProvider(Class<?> type, MediaType mediaType) {
        return ApiApplication.createLenientObjectMapper();
    }

}
