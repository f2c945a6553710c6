package com.zenmetor.managed.filter;

import com.zenmetor.managed.audit.ManagedRepository;
import com.zenmetor.managed.otp.AuthHeaders;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.inject.Inject;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerRequestFilter;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.Response.Status;
import jakarta.ws.rs.ext.Provider;

/**
 * Rejects requests that do not carry the configured API key.
 */
@ApplicationScoped
@Provider
@ApiKeyRequired
public class ApiKeyFilter implements ContainerRequestFilter {
    @Inject
    ManagedRepository databaseService;

    @Override
    public void filter(final ContainerRequestContext requestContext) {
        final var errorResponse = Response.status(Status.UNAUTHORIZED).entity(ApiKeyFilter.STRINGS[0]).build();

        final var authorizationHeaderValue = requestContext.getHeaderString(ApiKeyFilter.STRINGS[1]);
        final var apiKey = AuthHeaders.getApiKeyFromAuthorizationHeader(authorizationHeaderValue);

        // Abort the request if no API key was supplied.
        if (apiKey == null) {
            requestContext.abortWith(errorResponse);

        } else {
            // The supplied API key must match the stored one.
            final var authorized = databaseService.getOrganizationSettings().apiKey.equals(apiKey);
            if (!authorized) requestContext.abortWith(errorResponse);
        }
    }

    // Decoded at class initialisation.
    private static final String[] STRINGS;

    static {
        final var strings = new String[2];
        final var packed = "";
        int count = 0;
        int offset = -1;
        int length = 13;
        // Entries are stored back to back; every entry after the first is preceded by its length.
        while (true) {
            offset++;
            final var chars = packed.substring(offset, offset + length).toCharArray();
            int index = 0;
            // Each character is XORed with 95 and a key that repeats every seven characters.
            do {
                final int key;
                switch (index % 7) {
                    case 0: key = 66; break;
                    case 1: key = 43; break;
                    case 2: key = 1; break;
                    case 3: key = 36; break;
                    case 4: key = 23; break;
                    case 5: key = 102; break;
                    default: key = 121; break;
                }
                chars[index] = (char) (chars[index] ^ (95 ^ key));
                index++;
            } while (index < chars.length);
            strings[count++] = new String(chars).intern();
            offset += length;
            if (offset >= packed.length()) break;
            length = packed.charAt(offset);
        }
        STRINGS = strings;
    }
}
