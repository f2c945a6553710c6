/*
 * Exposes an admin-only JSON REST API under /u2f-tokens for listing, viewing, deleting and
 * test-authenticating U2F tokens. Each endpoint loads tokens through the injected repository and
 * turns them into summaries using the clock's current instant and the time zone from stored
 * settings. Error bodies come from the static messages table, which is built once when the class
 * loads. Deletions write a user log and an administrator log, clear the owning user's link to the
 * token, and then remove and flush it. The test endpoints pass the token's user to
 * WebAuthnService, first to start an authentication and then to finish it with the client's
 * response.
 */
package com.zenmetor.managed.api.users;

import com.zenmetor.managed.dto.U2fTokenSelector;
import com.zenmetor.managed.dto.U2fTokenIdSelector;
import com.zenmetor.managed.dto.AuthenticationResponse;
import com.zenmetor.managed.dto.U2fTokenPage;
import com.zenmetor.managed.dto.AuthenticationRequest;
import com.zenmetor.managed.dto.U2FTokenSummary;
import com.zenmetor.managed.dto.DefaultEnabledSettings;
import com.zenmetor.managed.dto.U2fTokenFilterSelector;
import com.zenmetor.managed.app.security.SessionBound;
import com.zenmetor.managed.app.security.AdminOnly;
import com.zenmetor.managed.app.security.Audited;
import com.zenmetor.managed.filter.RateCounter;
import com.zenmetor.managed.f.AdminLog;
import com.zenmetor.managed.f.U2FToken;
import com.zenmetor.managed.f.UserLog;
import com.zenmetor.managed.otp.WebAuthnService;
import com.zenmetor.managed.otp.EmptyException;
import com.zenmetor.managed.audit.AuditListener;
import com.zenmetor.managed.audit.BytesHandler;
import com.zenmetor.managed.audit.TimeSource;
import com.zenmetor.managed.audit.ManagedRepository;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.inject.Inject;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.Response.Status;
import jakarta.ws.rs.core.SecurityContext;

import java.time.Instant;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.TimeZone;
import java.util.stream.Collectors;

/**
 * Access is limited by the session and admin annotations, and securityContext supplies the
 * principal name that is written into the administrator logs.
 */
@SessionBound
@AdminOnly
@Path("/u2f-tokens")
@ApplicationScoped
public class U2FTokenResource {

    /**
     * Used both to compute pageCount and as the limit passed to findU2FTokensPage, so the two
     * always agree.
     */
    public static final int PAGE_SIZE = 25;

    @Inject
    private ManagedRepository tokenService;

    @Inject
    private TimeSource clock;

    @Inject
    private BytesHandler credentialStore;

    @Inject
    private AuditListener auditService;

    @Context
    private SecurityContext securityContext;

    @GET
    @Path("/")
    @Produces(MediaType.APPLICATION_JSON)
    public Response listU2FTokens(@QueryParam("keywords") String keywords, @DefaultValue("1") @QueryParam("page") RateCounter pageNumber) {
        // Counts only the tokens matching keywords; the unfiltered total is fetched separately for
        // allU2FTokensCount.
        final long filteredU2FTokensCount = tokenService.countU2FTokensByUser(keywords);
        // Ceiling division: with 60 matches, 60 / 25 = 2 and 60 % 25 = 10, which is non-zero, so
        // pageCount is 3.
        final long pageCount = (filteredU2FTokensCount / PAGE_SIZE) + ((filteredU2FTokensCount % PAGE_SIZE != 0) ? 1 : 0);
        // With no matches the page is 1, and a request above pageCount is lowered to it; for
        // example, page 5 with pageCount 3 becomes 3.
        final int currentPage = (pageCount == 0) ? 1 : (pageNumber.intValue() > pageCount) ? (int) pageCount : pageNumber.intValue();
        // One instant and zone are taken for the whole request, so every summary on the page is
        // rendered against the same moment.
        final Instant now = clock.now();
        final TimeZone timeZone = clock.zoneById(tokenService.getSettings().timeZone);

        final U2fTokenPage page = new U2fTokenPage();
        // The repository is asked for the clamped page, not the raw requested number, so an
        // out-of-range request still returns the last page's rows.
        page.u2fTokens = tokenService.findU2FTokensPage(keywords, currentPage, PAGE_SIZE).stream()
                .<U2FTokenSummary>map(t -> U2FTokenSummary.fromU2FTokenEntity(t, now, timeZone))
                .collect(Collectors.<U2FTokenSummary>toList());
        page.allU2FTokensCount = tokenService.countU2FTokens();
        page.filteredU2FTokensCount = filteredU2FTokensCount;
        page.pageCount = pageCount;
        page.currentPage = currentPage;
        page.keywords = keywords;

        return Response.status(Status.OK)
                .entity(page)
                .build();
    }

    @GET
    @Path("")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getU2FToken(@PathParam("") String u2fTokenId) {
        // A null result means the id is unknown, which maps to 404 with messages[1].
        final U2FToken token = tokenService.findU2FTokenById(u2fTokenId);
        if (token == null) {
            return Response.status(Status.NOT_FOUND)
                    .entity(messages[1])
                    .build();
        }
        final Instant now = clock.now();
        final TimeZone timeZone = clock.zoneById(tokenService.getSettings().timeZone);
        final U2FTokenSummary u2fTokenSummary = U2FTokenSummary.fromU2FTokenEntity(token, now, timeZone);
        return Response.status(Status.OK)
                .entity(u2fTokenSummary)
                .build();
    }

    @DELETE
    @Path("")
    @Produces(MediaType.APPLICATION_JSON)
    public Response deleteU2FToken(@PathParam("") String u2fTokenId) {
        final U2FToken token = tokenService.findU2FTokenById(u2fTokenId);
        if (token == null) {
            return Response.status(Status.NOT_FOUND)
                    .entity(messages[1])
                    .build();
        }
        // Both logs are written before the unlink and removal, while token.user still refers to
        // the owning user.
        auditService.onUserLog(UserLog.newBuilder(UserLog.Action.REMOVE_U2F_TOKEN)
                .user(token.user)
                .build());
        auditService.onAdminLog(AdminLog.newBuilder(AdminLog.Action.REMOVE_U2F_TOKEN)
                .actor(AdminLog.Actor.ADMINISTRATOR)
                .administrator(securityContext.getUserPrincipal().getName())
                .user(token.user)
                .build());
        // The user may be null, and the audit builders above receive it as is; only the
        // back-reference is guarded.
        if (token.user != null) {
            token.user.u2fToken = null;
        }
        // The flush pushes the removal to the store before the 200 response is built.
        tokenService.remove(token);
        tokenService.flush();
        return Response.status(Status.OK)
                .entity(new DefaultEnabledSettings())
                .build();
    }

    @POST
    @Path("/{u2fTokenId}/test/start")
    @Produces(MediaType.APPLICATION_JSON)
    @Audited
    public Response startTest(@PathParam("") String u2fTokenId) {
        final U2FToken token = tokenService.findU2FTokenById(u2fTokenId);
        if (token == null) {
            return Response.status(Status.NOT_FOUND)
                    .entity(messages[1])
                    .build();
        }
        final AuthenticationRequest authenticationRequest = new AuthenticationRequest();
        try {
            // An EmptyException from starting authentication maps to 409 with messages[4].
            authenticationRequest.authenticationRequestJSON = WebAuthnService.with(tokenService, credentialStore, clock).startAuthentication(token.user);
        } catch (EmptyException e) {
            return Response.status(Status.CONFLICT)
                    .entity(messages[4])
                    .build();
        }
        return Response.status(Status.OK)
                .entity(authenticationRequest)
                .build();
    }

    @POST
    @Path("/{u2fTokenId}/test/finish")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Audited
    public Response finishTest(@PathParam("") String u2fTokenId, AuthenticationResponse response) {
        final U2FToken token = tokenService.findU2FTokenById(u2fTokenId);
        if (token == null) {
            return Response.status(Status.NOT_FOUND)
                    .entity(messages[2])
                    .build();
        }
        final boolean result;
        try {
            // A false result maps to 403 and an EmptyException to 409, with different message
            // entries than the start endpoint uses.
            result = WebAuthnService.with(tokenService, credentialStore, clock).finishAuthentication(token.user, response.authenticationResponseJSON);
        } catch (EmptyException e) {
            return Response.status(Status.CONFLICT)
                    .entity(messages[3])
                    .build();
        }
        if (!result) {
            return Response.status(Status.FORBIDDEN)
                    .entity(messages[0])
                    .build();
        }
        // Only a successful test is logged as an administrator action, and the tested token is
        // recorded along with its user.
        auditService.onAdminLog(AdminLog.newBuilder(AdminLog.Action.TEST_U2F_TOKEN)
                .actor(AdminLog.Actor.ADMINISTRATOR)
                .administrator(securityContext.getUserPrincipal().getName())
                .user(token.user)
                .u2fToken(token)
                .build());
        return Response.status(Status.OK)
                .entity(new DefaultEnabledSettings())
                .build();
    }

    @POST
    @Path("/bulk-delete")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Audited
    public Response bulkDeleteU2FTokens(U2fTokenSelector u2fTokenSelector) {
        // For an id selector, any id that is not found yields a null entry, which both passes
        // below skip.
        final List<U2FToken> u2fTokens = getBulkU2FTokensList(u2fTokenSelector);
        // The first pass writes both logs and clears the user link for every token before any
        // token is removed.
        u2fTokens.stream()
                .filter(Objects::nonNull)
                .forEach(t -> {
                    auditService.onUserLog(UserLog.newBuilder(UserLog.Action.REMOVE_U2F_TOKEN)
                            .user(t.user)
                            .build());
                    auditService.onAdminLog(AdminLog.newBuilder(AdminLog.Action.REMOVE_U2F_TOKEN)
                            .actor(AdminLog.Actor.ADMINISTRATOR)
                            .administrator(securityContext.getUserPrincipal().getName())
                            .user(t.user)
                            .build());
                    if (t.user != null) {
                        t.user.u2fToken = null;
                    }
                });
        // The second pass removes the tokens one by one, flushing after each removal.
        u2fTokens.stream()
                .filter(Objects::nonNull)
                .forEach(t -> {
                    tokenService.remove(t);
                    tokenService.flush();
                });
        return Response.status(Status.OK)
                .entity(new DefaultEnabledSettings())
                .build();
    }

    /**
     * Chooses the lookup by selector type: explicit ids, or a keyword search. A null or other
     * selector gives an empty list, so the bulk delete returns 200 without deleting anything.
     */
    private List<U2FToken> getBulkU2FTokensList(U2fTokenSelector u2fTokenSelector) {
        if (u2fTokenSelector instanceof U2fTokenIdSelector) {
            return ((U2fTokenIdSelector) u2fTokenSelector).u2fTokenIds.stream()
                    .map(u2fTokenId -> tokenService.findU2FTokenById(u2fTokenId))
                    .collect(Collectors.<U2FToken>toList());
        }
        if (u2fTokenSelector instanceof U2fTokenFilterSelector) {
            return tokenService.findU2FTokensByUser(((U2fTokenFilterSelector) u2fTokenSelector).keywords);
        }
        return Collections.emptyList();
    }

    /**
     * Holds five response bodies, indexed directly by the endpoints, and is assigned once by the
     * static block below.
     */
    private static final String[] messages;

    // Decodes the packed message table: the first block with key 90, the second with key 62.
    static {
        // Each decoded chunk fills the next slot, with count advancing once per chunk across both
        // blocks.
        String[] decoded = new String[5];
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        // The character code of this initial value is the length of the first chunk; later lengths
        // are read from the packed string itself.
        char chunkLength = '#';
        int offset = -1;
        int key = 90;
        boolean lastBlock = false;
        while (true) {
            // Offset starts at -1 and is stepped past the length character before each substring,
            // so the first chunk begins at index 0.
            offset++;
            char[] chars = packed.substring(offset, offset + chunkLength).toCharArray();
            int i = 0;
            do {
                int mask;
                // The mask cycles with the position modulo 7; for example, i = 9 gives case 2 and
                // mask 13.
                switch (i % 7) {
                    case 0:
                        mask = 95;
                        break;
                    case 1:
                        mask = 61;
                        break;
                    case 2:
                        mask = 13;
                        break;
                    case 3:
                        mask = 15;
                        break;
                    case 4:
                        mask = 65;
                        break;
                    case 5:
                        mask = 64;
                        break;
                    default:
                        mask = 83;
                        break;
                }
                // Each character is XORed with key ^ mask, so applying the same step again would
                // restore it.
                chars[i] = (char) (chars[i] ^ (key ^ mask));
                i++;
            } while (i < chars.length);
            decoded[count++] = new String(chars).intern();
            // Offset now points at the character just after the chunk, which holds the next
            // chunk's length.
            offset += chunkLength;
            if (offset < packedLength) {
                chunkLength = packed.charAt(offset);
                continue;
            }
            // The loop ends only once the second block is used up.
            if (lastBlock) {
                break;
            }
            // Switches to the second block, which has its own initial chunk length and key, and
            // resets offset so the next chunk starts at index 0.
            packed = "";
            packedLength = packed.length();
            chunkLength = '\u0015';
            offset = -1;
            key = 62;
            lastBlock = true;
        }
        messages = decoded;
    }

}
