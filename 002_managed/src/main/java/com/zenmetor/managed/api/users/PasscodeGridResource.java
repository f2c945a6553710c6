/*
 * Serves the administrator API for passcode grids, with a paged keyword listing and a bulk delete.
 * The listing counts the matching grids and clamps the requested page into range. It then loads
 * that page and renders each grid against one current instant and the configured time zone. The
 * bulk delete turns a selector into grids, audits each one and detaches it from its user, and only
 * then removes the grids.
 */
package com.zenmetor.managed.api.users;

import com.zenmetor.managed.dto.PasscodeGridSelector;
import com.zenmetor.managed.dto.PasscodeGridFilterSelector;
import com.zenmetor.managed.dto.PasscodeGridIdSelector;
import com.zenmetor.managed.dto.PasscodeGridPageDto;
import com.zenmetor.managed.dto.PasscodeGridView;
import com.zenmetor.managed.dto.DefaultEnabledSettings;
import com.zenmetor.managed.f.AdminLog;
import com.zenmetor.managed.f.PasscodeGrid;
import com.zenmetor.managed.f.UserLog;
import com.zenmetor.managed.audit.AuditListener;
import com.zenmetor.managed.audit.TimeSource;
import com.zenmetor.managed.audit.ManagedRepository;
import com.zenmetor.managed.filter.RateCounter;
import com.zenmetor.managed.app.security.SessionBound;
import com.zenmetor.managed.app.security.AdminOnly;
import com.zenmetor.managed.app.security.Audited;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.inject.Inject;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.Response.Status;
import jakarta.ws.rs.core.SecurityContext;

import java.time.Instant;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.TimeZone;
import java.util.stream.Collectors;

@SessionBound
@AdminOnly
@Path("/passcode-grids")
@ApplicationScoped
public class PasscodeGridResource {
    /**
     * Drives both the page count and the page query in list.
     */
    public static final int PAGE_SIZE = 25;

    @Inject
    private ManagedRepository passcodeGridService;
    @Inject
    private TimeSource timeService;
    @Inject
    private AuditListener auditService;
    @Context
    private SecurityContext securityContext;

    /**
     * Both query parameters are optional, and a missing page arrives as null, which is treated as
     * page 1.
     */
    @GET
    @Path("/")
    @Produces("application/json")
    public Response list(
            @QueryParam("keywords") final String keywords,
            @QueryParam("page") final RateCounter currentPage
    ) {
        // Get total number of filtered entities and prepare pagination
        long filteredEntitiesCount = passcodeGridService.countPasscodeGridsByUser(keywords);
        // Ceiling division: 51 matches give 2 full pages plus 1 for the remainder, so 3 pages,
        // while 0 matches give 0; with 3 pages a request for page 5 becomes 3.
        long pageCount = (filteredEntitiesCount / PAGE_SIZE) + (filteredEntitiesCount % PAGE_SIZE != 0 ? 1 : 0);
        // Without results or a valid requested page the first page is shown; otherwise the requested page is capped at the last one
        int givenPage = pageCount == 0 || currentPage == null || currentPage.intValue() < 1
            ? 1
            : currentPage.intValue() > pageCount
                ? (int) pageCount
                : currentPage.intValue();
        // Read once, so every grid on the page is rendered against the same current time.
        Instant currentTimestamp = timeService.now();
        // The display zone is resolved from the time zone id in the stored settings.
        TimeZone tz = (timeService.zoneById(passcodeGridService.getSettings().timeZone));
        // Prepare response DTO
        PasscodeGridPageDto response = new PasscodeGridPageDto();
        List<PasscodeGrid> passcodeGridEntities = passcodeGridService.findPasscodeGridsPage(keywords, givenPage, PAGE_SIZE);
        response.passcodeGrids = passcodeGridEntities
            .stream()
            .map(e -> PasscodeGridView.fromPasscodeGridEntity(e, currentTimestamp, tz))
            .collect(Collectors.toList());
        // Get total number of entities available
        response.allPasscodeGridsCount = passcodeGridService.countPasscodeGrids();
        // The paging figures come from the same filtered count, and the page returned is the
        // clamped one, not the one requested.
        response.filteredPasscodeGridsCount = filteredEntitiesCount;
        response.pageCount = pageCount;
        response.currentPage = givenPage;
        response.keywords = keywords;
        return Response.status(Status.OK)
            .entity(response)
            .build();
    }

    /**
     * Works in two passes over one list, skipping null entries in both; every grid is logged and
     * detached before any grid is removed.
     */
    @POST
    @Path("/bulk-delete")
    @Consumes("application/json")
    @Produces("application/json")
    @Audited
    public Response bulkDeletePasscodeGrids(
            final PasscodeGridSelector selector
    ) {
        // Prepare a list of passcode grids that will be deleted
        List<PasscodeGrid> passcodeGrids = getBulkPasscodeGridsList(selector);
        // perform dis-association first, then delete the grids
        passcodeGrids.stream()
                .filter(Objects::nonNull)
                .forEach(e -> {
                    auditService.onUserLog(
                            UserLog.newBuilder(UserLog.Action.DISASSOCIATE_PASSCODE_GRID)
                                    .user(e.user)
                                    .build()
                    );
                    // Records the name of the calling principal taken from the request's security
                    // context.
                    auditService.onAdminLog(
                            AdminLog.newBuilder(AdminLog.Action.DISASSOCIATE_PASSCODE_GRID)
                                    .actor(AdminLog.Actor.ADMINISTRATOR)
                                    .administrator(securityContext.getUserPrincipal().getName())
                                    .user(e.user)
                                    .build()
                    );
                    // Clearing the user's reference does the dissociation; a grid with no user is
                    // only logged.
                    if (e.user != null) {
                        e.user.passcodeGrid = null;
                    }
                });

        passcodeGrids.stream()
                .filter(Objects::nonNull)
                .forEach(e -> {
                    // Flushing after each removal writes the removals one grid at a time, in list
                    // order.
                    passcodeGridService.remove(e);
                    passcodeGridService.flush();
                });

        // The body is a new settings object, and the status is 200 even when nothing matched.
        DefaultEnabledSettings response = new DefaultEnabledSettings();
        return Response.status(Status.OK)
                .entity(response)
                .build();
    }

    private List<PasscodeGrid> getBulkPasscodeGridsList(final PasscodeGridSelector selector) {
        if(selector instanceof PasscodeGridIdSelector) {
            final var selector1 = (PasscodeGridIdSelector) selector;
            // Does one lookup per id and keeps the ids' order.
            return selector1.passcodeGridIds.stream()
                    .map(e -> passcodeGridService.findPasscodeGridById(e))
                    .collect(Collectors.toList());
        } else if(selector instanceof PasscodeGridFilterSelector) {
            final var selector1 = (PasscodeGridFilterSelector) selector;
            // Returns every grid that matches the keywords, not just one page.
            return passcodeGridService.findPasscodeGridsByUser(
                    selector1.keywords
            );
        }
        // Any other selector type, including a null selector, yields an empty list, so the bulk
        // delete does nothing.
        return Collections.emptyList();
    }

}
