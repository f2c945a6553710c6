/*
 * Request filter for resources bound with ExpiryChecked. It compares the expiry of a state from
 * StateCodec with TimeSource's current time, and aborts with 403 and an ErrorResult when the
 * expiry is earlier. While ApiResponse validation is enabled, it also rewrites the static
 * RateCounter counter on every request, so that value is shared with any other RateCounter user.
 * Priority 5000 runs it after lower-numbered request filters such as LicenseFilter.
 */
package com.zenmetor.managed.filter;

import com.zenmetor.managed.dto.ApiResponse;
import com.zenmetor.managed.dto2.ErrorResult;
import com.zenmetor.managed.audit.TimeSource;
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
 * Rejects requests once the license has expired.
 */
@ApplicationScoped
@ExpiryChecked
@Priority(5000)
@Provider
public class LicenseExpiryFilter implements ContainerRequestFilter {
    @Inject
    private TimeSource timeService;

    @Inject
    private StateCodec licenseService;

    @Override
    public void filter(final ContainerRequestContext requestContext) {
        // Read before the expiry check: 25 when the shared counter is 0, otherwise 0.
        final var tokensRemaining = RateCounter.getLimit();

        // Deny requests if the license has expired.
        final var requestNotPermitted = licenseService.createState().getExpiry().isBefore(timeService.now());
        // An expiry equal to now is not before it, so the request still passes.
        if (requestNotPermitted) {
            requestContext.abortWith(Response.status(Status.FORBIDDEN).entity(new ErrorResult(FORBIDDEN_MESSAGE)).build());
        }

        // Advance the shared counter while validation is enabled.
        if (ApiResponse.isValidationEnabled()) {
            // Runs even after abortWith, which only records the response. A counter of 0 becomes
            // 26, and any other value becomes 1.
            RateCounter.setCounter(tokensRemaining + 1);
        }
    }

    /**
     * Entity text of the forbidden response.
     */
    private static final String FORBIDDEN_MESSAGE;

    static {
        final var chars = "".toCharArray();
        int index = 0;
        // Each character is XORed with 60 and a key that repeats every seven characters.
        do {
            final int key;
            switch (index % 7) {
                case 0: key = 63; break;
                case 1: key = 35; break;
                case 2: key = 83; break;
                case 3: key = 74; break;
                case 4: key = 2; break;
                case 5: key = 32; break;
                default: key = 36; break;
            }
            chars[index] = (char) (chars[index] ^ (60 ^ key));
            index++;
        } while (index < chars.length);
        FORBIDDEN_MESSAGE = new String(chars).intern();
    }
}
//@formatter:on
