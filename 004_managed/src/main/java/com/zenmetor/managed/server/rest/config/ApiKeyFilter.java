/*
 * Authenticates each incoming request by its API key: it reads the authorization header, extracts
 * the key and looks up the application that owns it in the repository. A found application becomes
 * the request's security context, keeping the original secure flag; otherwise the request is
 * aborted. The name binding annotation limits the filter to resources or methods that carry the
 * same annotation, and filters run in ascending priority order. The header name and the response
 * text come from a string table filled during class initialization.
 */
package com.zenmetor.managed.server.rest.config;

import com.zenmetor.managed.f.Application;
import com.zenmetor.managed.audit.ManagedRepository;
import com.zenmetor.managed.otp.AuthHeaders;

import jakarta.annotation.Priority;
import jakarta.enterprise.context.ApplicationScoped;
import jakarta.inject.Inject;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerRequestFilter;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.Provider;

/**
 * Authentication filter using the API key from the authorization header. Requests without a key or
 * with a key of no known application are aborted as unauthorized.
 */
@LenientJsonBinding
@ApplicationScoped
@Priority(2000)
@Provider
public class ApiKeyFilter implements ContainerRequestFilter {

    /**
     * Injected by the container; the filter is application scoped, so one instance and one
     * repository reference serve all requests, and nothing per request is kept in fields.
     */
    @Inject
    ManagedRepository databaseService;

    public void filter(ContainerRequestContext requestContext) {
        // One response is built up front and used for both rejections, so a client cannot tell a
        // missing key from an unknown one.
        Response unauthRes = Response.status(Response.Status.UNAUTHORIZED).entity(strings[1]).build();

        // getHeaderString yields null when the header is absent, and that null is handed to
        // AuthHeaders as it is.
        String authHeader = requestContext.getHeaderString(strings[0]);
        String ak = AuthHeaders.getApiKeyFromAuthorizationHeader(authHeader);

        if (ak == null) {
            // abortWith ends the filter chain and sends this response without reaching the
            // resource; the return keeps the repository lookup from running.
            requestContext.abortWith(unauthRes);
            return;
        }

        // A key that matches no application is refused the same way as a missing key.
        Application app = databaseService.findApplicationByKey(ak);
        if (app == null) {
            requestContext.abortWith(unauthRes);
            return;
        }

        // Replacing the security context lets later filters and resources get the authenticated
        // application from it; isSecure is copied from the context the request arrived with.
        requestContext.setSecurityContext(new ApplicationSecurityContext(app, requestContext.getSecurityContext().isSecure()));

    }

    /**
     * Two entries: index 0 names the header to read and index 1 is the body of the unauthorized
     * response.
     */
    private static final String[] strings;

    // Decodes the obfuscated string table.
    static {
        String[] table = new String[2];

        int index = 0;
        String encoded = "";
        int limit = encoded.length();
        int shift = 13;
        int offset = -1;

        while (true) {
            offset++;
            char[] chars = encoded.substring(offset, offset + shift).toCharArray();

            int i = 0;
            do {
                int mask;
                switch (i % 7) {
                    case 0:
                        mask = 28;
                        break;
                    case 1:
                        mask = 35;
                        break;
                    case 2:
                        mask = 76;
                        break;
                    case 3:
                        mask = 84;
                        break;
                    case 4:
                        mask = 49;
                        break;
                    case 5:
                        mask = 53;
                        break;
                    default:
                        mask = 104;
                        break;
                }

                int key = 18;
                // Each character is XORed with a fixed key combined with a mask that repeats every
                // seven positions; the length of each later segment is read from the character
                // following the previous one.
                chars[i] = ((char) (chars[i] ^ (key ^ mask)));
                i++;
            } while (i < chars.length);

            table[index++] = new String(chars).intern();

            offset += shift;
            if (offset >= limit) {
                break;
            }
            shift = encoded.charAt(offset);
        }

        strings = table;
    }
}
