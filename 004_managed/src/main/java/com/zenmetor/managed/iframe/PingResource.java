/*
 * Liveness endpoint: GET /ping answers 200 with a new StatusHolder in plain JSON or the vendor v1
 * JSON type, reading no state and carrying no @ApiSecured.
 */
package com.zenmetor.managed.iframe;

import com.zenmetor.managed.api.payload.StatusHolder;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.Response.Status;

@Path("/ping")
@ApplicationScoped
public class PingResource {

    @GET
    @Path("/")
    @Produces({
            MediaType.APPLICATION_JSON,
            "application/vnd.logintc.v1+json"})
    public Response ping() {

        return Response.status(Status.OK).entity(new StatusHolder()).build();
    }
}
