/*
 * Request filter for resources bound with LicenseRequired. It asks StateCodec for a state on each
 * request and aborts with 403 and an ErrorResult when none is returned. Priority 2001 places it
 * ahead of higher-numbered request filters such as LicenseExpiryFilter at 5000, and an aborted
 * request skips the remaining request filters.
 */
package com.zenmetor.managed.filter;

import com.zenmetor.managed.dto2.ErrorResult;
import com.zenmetor.managed.audit.StateCodec;

import jakarta.annotation.Priority;
import jakarta.enterprise.context.ApplicationScoped;
import jakarta.inject.Inject;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerRequestFilter;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.Response.Status;
import jakarta.ws.rs.ext.Provider;

//@formatter:off
/**
 * Rejects requests when no license is present.
 */
@ApplicationScoped
@LicenseRequired
@Priority(2001)
@Provider
public class LicenseFilter implements ContainerRequestFilter {
    @Inject
    private StateCodec licenseService;

    @Override
    public void filter(final ContainerRequestContext requestContext) {
        // This filter keeps no copy of the state, so each request sees whatever createState
        // returns at that moment.
        final var requestNotPermitted = licenseService.createState() == null;
        if (requestNotPermitted) requestContext.abortWith(Response.status(Status.FORBIDDEN).entity(new ErrorResult(LicenseFilter.FORBIDDEN_MESSAGE)).build());
    }

    /**
     * Entity text of the forbidden response.
     */
    private static final String FORBIDDEN_MESSAGE;

    static {
        final var chars = "".toCharArray();
        int index = 0;
        // Each character is XORed with 76 and a key that repeats every seven characters.
        do {
            final int key;
            switch (index % 7) {
                case 0: key = 69; break;
                case 1: key = 69; break;
                case 2: key = 100; break;
                case 3: key = 101; break;
                case 4: key = 113; break;
                case 5: key = 88; break;
                default: key = 38; break;
            }
            // The combined mask is fixed per position: index 9 gives 9 % 7 = 2, so the mask is 76
            // ^ 100.
            chars[index] = (char) (chars[index] ^ (76 ^ key));
            index++;
        } while (index < chars.length);
        FORBIDDEN_MESSAGE = new String(chars).intern();
    }
}
//@formatter:on
