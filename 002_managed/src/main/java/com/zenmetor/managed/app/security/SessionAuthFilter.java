/*
 * Guards resources marked @SessionBound. On each request it reads the session cookie, turns it
 * into a session id through SessionCookies and loads the matching Session from ManagedRepository.
 * It then either aborts with 401 or stamps the session as active, saves it and installs a
 * UsernameSecurityContext for the session's username. On the response side it looks the session up
 * again from a request cookie and adds a header with the milliseconds left before the inactivity
 * cutoff, or -1 when the fixed lifetime ends first. Both phases take the current time from
 * TimeSource and compare it with the session's tsLastActive and tsCreated.
 */
package com.zenmetor.managed.app.security;

import com.zenmetor.managed.f.Session;
import com.zenmetor.managed.audit.TimeSource;
import com.zenmetor.managed.audit.KeyPairData;
import com.zenmetor.managed.audit.ManagedRepository;

import jakarta.annotation.Priority;
import jakarta.enterprise.context.ApplicationScoped;
import jakarta.inject.Inject;
import jakarta.ws.rs.Priorities;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerRequestFilter;
import jakarta.ws.rs.container.ContainerResponseContext;
import jakarta.ws.rs.container.ContainerResponseFilter;
import jakarta.ws.rs.core.Cookie;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.Provider;

@ApplicationScoped
@SessionBound
@Provider
@Priority(Priorities.AUTHORIZATION)
public class SessionAuthFilter implements ContainerRequestFilter, ContainerResponseFilter {

    @Inject
    private ManagedRepository databaseService;
    
    @Inject
    private KeyPairData secretsService;
    
    /**
     * Clock behind every timeout calculation in this class.
     */
    @Inject
    private TimeSource timeService;

    /** Strings decoded when the class is loaded. */
    private static final String[] STRINGS;

    static {
        // Fills STRINGS once at class load by walking the encoded text in chunks. After each
        // chunk, the next char gives the next chunk's length. When the text runs out, a second
        // text is walked once with key 100, and then the loop stops.
        String[] strings = new String[4];
        int count = 0;
        String encoded = "";
        int length = encoded.length();
        int chunkLength = 28;
        int position = -1;
        int key = 108;
        boolean lastPart = false;
        while (true) {
            position++;
            strings[count++] = decode(encoded.substring(position, position + chunkLength), key);
            position += chunkLength;
            if (position < length) {
                chunkLength = encoded.charAt(position);
            } else if (lastPart) {
                break;
            } else {
                encoded = "";
                length = encoded.length();
                chunkLength = 28;
                position = -1;
                key = 100;
                lastPart = true;
            }
        }
        STRINGS = strings;
    }

    /**
     * XORs each char with key ^ mask, where the mask cycles through seven values by index % 7. For
     * key 108 at index 1, the value applied is 108 ^ 81 = 61. XOR undoes itself, so the same key
     * and position restore the input.
     */
    private static String decode(String chunk, int key) {
        char[] chars = chunk.toCharArray();
        int index = 0;
        do {
            int mask;
            switch (index % 7) {
                case 0:
                    mask = 74;
                    break;
                case 1:
                    mask = 81;
                    break;
                case 2:
                    mask = 8;
                    break;
                case 3:
                    mask = 85;
                    break;
                case 4:
                    mask = 57;
                    break;
                case 5:
                    mask = 93;
                    break;
                default:
                    mask = 27;
                    break;
            }
            chars[index] = (char) (chars[index] ^ (key ^ mask));
            index++;
        } while (index < chars.length);
        return new String(chars).intern();
    }

    // *************************************************************************
    // * FILTERS
    // *************************************************************************
    @Override
    public void filter(ContainerRequestContext requestContext) {
		// The cookie named by STRINGS[0] goes to SessionCookies, which returns null if the cookie
		// is missing or its token fails verification.
		Cookie sessionCookie = requestContext.getCookies().get(STRINGS[0]);
        String sessionId = SessionCookies
                .with(secretsService)
                .getSessionId(sessionCookie);

        // A null id skips the repository lookup and leaves session null, which isUnauthorized
        // rejects.
        Session session = (sessionId == null) ? null : databaseService.findSessionById(sessionId);
        // The expiry check must run before updateSession: refreshing first would reset
        // tsLastActive and let an idle session pass the inactivity test.
        if (isUnauthorized(session)) {
			requestContext.abortWith(
					Response.status(Response.Status.UNAUTHORIZED).entity(STRINGS[1]).build());
            // abortWith keeps the request from reaching the resource, and returning here keeps the
            // security context from being set.
            return;
        } else {
            updateSession(session);
        }
        // Reached only with a non-null, just-refreshed session, because a null session always
        // aborts above.
        updateSessionUser(session, requestContext);
    }

    @Override
    public void filter(ContainerRequestContext requestContext, ContainerResponseContext responseContext) {
		// This method repeats the cookie and repository lookup, using the name in STRINGS[2],
		// rather than reusing anything from the request phase.
		Cookie sessionCookie = requestContext.getCookies().get(STRINGS[2]);
        String sessionId = SessionCookies
                .with(secretsService)
                .getSessionId(sessionCookie);

        Session session = (sessionId == null) ? null : databaseService.findSessionById(sessionId);
        // With no session, no header is added and the response goes out unchanged.
        if (session == null) {
            return;
        }

        // Example: with windows of 30 minutes and 8 hours, a session created at 0 and last active
        // at 7h has its inactivity cutoff at 7h30m, before 8h, so tCutoff is 7h30m minus now. If
        // it was last active at 7h45m, the cutoff would be 8h15m, past the lifetime, so the value
        // is -1.
        long tCutoffInactivity = session.tsLastActive + Session.INACTIVITY_DURATION.toMillis();
        long tCutoffLifetime = session.tsCreated + Session.LIFESPAN_DURATION.toMillis();
        // Time left before the inactivity timeout, or -1 when the lifetime ends first.
        long tCutoff;
        if (tCutoffInactivity >= tCutoffLifetime) {
            tCutoff = -1;
        } else {
            // Negative if now is already past the inactivity cutoff.
            tCutoff = tCutoffInactivity - timeService.now().toEpochMilli();
        }
		// add appends a value rather than replacing an existing header of that name.
		responseContext.getHeaders().add(STRINGS[3], tCutoff);
    }

    // *************************************************************************
    // * HELPER METHODS
    // *************************************************************************
    private boolean isUnauthorized(Session session) {
        if (session == null) {
            return true;
        }

        // Strict <: a session whose last activity is exactly INACTIVITY_DURATION old still passes,
        // and one a millisecond older fails.
        if (session.tsLastActive < timeService.now().minus(Session.INACTIVITY_DURATION).toEpochMilli()) {
            return true;
        }

        // The lifespan counts from creation and activity does not extend it, so even a busy
        // session is rejected once tsCreated falls before now minus LIFESPAN_DURATION.
        if (session.tsCreated < timeService.now().minus(Session.LIFESPAN_DURATION).toEpochMilli()) {
            return true;
        }

        return false;
    }

    private void updateSession(Session session) {
        if (session == null) {
            return;
        }
        // Epoch milliseconds, the same unit both cutoff checks compare against.
        session.tsLastActive = timeService.now().toEpochMilli();
        databaseService.persist(session);
    }

    private void updateSessionUser(Session session, ContainerRequestContext context) {
        if (session == null) {
            return;
        }
        // The session's username becomes the request's principal, replacing whatever security
        // context was set before.
        context.setSecurityContext(new UsernameSecurityContext(session.username));
    }
}
