/*
 * Serves REST endpoints under /delegated-access that let an administrator create, inspect, list
 * and delete the delegated-access record owned by a user, and add or remove single delegate users
 * and user groups on it. Each handler looks entities up through the injected ManagedRepository and
 * validates them. It then changes and persists a DelegatedAccess and writes an AdminLog entry
 * naming the calling administrator through AuditListener. Mutating handlers are synchronized on
 * the one application-scoped instance, so their lookup, check and persist steps never interleave
 * with each other. buildView shapes every account view, and response texts come from a static
 * table filled once at class load.
 */
package com.zenmetor.managed.api.users;

import com.zenmetor.managed.dto.ApiResponse;
import com.zenmetor.managed.dto.DefaultEnabledSettings;
import com.zenmetor.managed.dto.GroupRef;
import com.zenmetor.managed.dto.ManagedAccountView;
import com.zenmetor.managed.dto.UserGrantDetail;
import com.zenmetor.managed.dto.UserGroupSelection;
import com.zenmetor.managed.dto.UserReference;
import com.zenmetor.managed.app.security.AdminOnly;
import com.zenmetor.managed.app.security.Audited;
import com.zenmetor.managed.app.security.SessionBound;
import com.zenmetor.managed.f.AdminLog;
import com.zenmetor.managed.f.DelegatedAccess;
import com.zenmetor.managed.f.User;
import com.zenmetor.managed.f.UserGroup;
import com.zenmetor.managed.otp.DelegationManager;
import com.zenmetor.managed.otp.IdGenerator;
import com.zenmetor.managed.audit.AuditListener;
import com.zenmetor.managed.audit.TimeSource;
import com.zenmetor.managed.audit.ManagedRepository;
import com.zenmetor.managed.audit.BytesHandler;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.inject.Inject;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.SecurityContext;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

@SessionBound
@AdminOnly
@Path("/delegated-access")
@ApplicationScoped
@Produces(MediaType.APPLICATION_JSON)
public class DelegatedAccessResource {

    /**
     * Every lookup, count, page query and persist in this class goes through this repository.
     */
    @Inject
    private ManagedRepository store;
    @Inject
    private TimeSource clock;
    /**
     * Handed to IdGenerator.generateId whenever createAccess builds a new record.
     */
    @Inject
    private BytesHandler idGenerator;
    @Inject
    private AuditListener adminLogger;
    /**
     * Request-scoped context; logActionDetail reads the caller's principal name from it for each
     * audit entry.
     */
    @Context
    private SecurityContext securityContext;

    /**
     * Creates the record in one request from a full selection; an existing record for the user
     * gives 409 Conflict rather than being overwritten.
     */
    @POST
    @Path("/{userId}")
    @Audited
    @Consumes(MediaType.APPLICATION_JSON)
    public synchronized Response create(@PathParam("userId") final String userId, final UserGroupSelection selection) {
        final User user = this.store.findUserById(userId);
        if (user == null) {
            return this.notFound(DelegatedAccessResource.messages[8]);
        }
        if (selection == null) {
            return this.badRequest(DelegatedAccessResource.messages[2]);
        }
        final DelegatedAccess access = this.store.findDelegatedAccessByUser(user);
        if (access != null) {
            return Response.status(Response.Status.CONFLICT).entity(DelegatedAccessResource.messages[9]).build();
        }
        // The record is configured before it is persisted, so a selection that DelegationManager
        // rejects with IllegalArgumentException returns 400 with that exception's message and
        // stores nothing.
        final DelegatedAccess fresh = this.createAccess(user);
        try {
            DelegationManager
                    .with(this.store)
                    .configure(fresh, selection.usersEnabled, selection.usernames, selection.groupsEnabled,
                            selection.groupNames);
        } catch (final IllegalArgumentException error) {
            return this.badRequest(error.getMessage());
        }
        this.store.persist(fresh);
        this.logAction(AdminLog.Action.CREATE_DELEGATED_ACCESS, user);
        // Responds 201 with the same view shape that get returns, built from the freshly persisted
        // record.
        return Response.status(Response.Status.CREATED).entity(this.buildView(user, fresh)).build();
    }

    @GET
    public Response listAccess(@QueryParam("keywords") final String keywords,
                               @DefaultValue("1") @QueryParam("page") final int page) {
        // Counts only the records matching the keywords; this count drives the paging.
        final long matchCount = this.store.countDelegatedAccesses(keywords);
        // With no keywords the match count already is the total, so the second query is only made
        // when a filter is present.
        final long accountCount = keywords == null || keywords.isBlank()
                ? matchCount
                : this.store.countDelegatedAccesses(null);
        // Ceiling division by the page size of 25, e.g. 51 matches give (51 + 24) / 25 = 3 pages
        // and 0 matches give 0 pages.
        final long pageCount = (matchCount + 24L) / 25L;
        // Clamps the requested page into range: page 0 becomes 1, page 10 with 3 pages becomes 3,
        // and with 0 pages the outer max still yields page 1.
        final int currentPage = (int) Math.max(1L, Math.min(Math.max(1, page), pageCount));
        final List<ManagedAccountView> accounts = this.store
                .findDelegatedAccessesPage(keywords, currentPage, 25).stream()
                .map(grantedAccess -> this.buildView(grantedAccess.user, grantedAccess)).toList();
        return Response
                .ok(new AccountPage(accounts, accountCount, this.store.countUsers(), matchCount, pageCount, currentPage,
                        keywords))
                .build();
    }

    @GET
    @Path("/eligible-users")
    public Response listEligibleUsers(@QueryParam("accountId") final String accountId,
                                      @QueryParam("keywords") final String keywords,
                                      @DefaultValue("1") @QueryParam("page") final int page) {
        // A blank or missing accountId means no account filter (null) rather than an error.
        final User account = accountId == null || accountId.isBlank()
                ? null
                : this.store.findUserById(accountId);
        // Only an accountId that was supplied but matches no user is reported as 404.
        if ((accountId != null && !accountId.isBlank()) && account == null) {
            return this.notFound(DelegatedAccessResource.messages[0]);
        }
        final long matchCount = this.store.countDelegatedUsers(account, keywords);
        // Same 25-per-page ceiling and clamping as listAccess.
        final long pageCount = (matchCount + 24L) / 25L;
        final int currentPage = (int) Math.max(1L, Math.min(Math.max(1, page), pageCount));
        final List<UserSummary> users = this.store
                .findDelegatedUsers(account, keywords, currentPage, 25)
                .stream()
                .map(user -> new UserSummary(
                        user.id,
                        user.username,
                        user.name,
                        user.email))
                .toList();
        return Response.ok(new UserPage(users, matchCount, pageCount, currentPage, keywords)).build();
    }

    @GET
    @Path("/{userId}")
    public Response get(@PathParam("userId") final String userId) {
        final User user = this.store.findUserById(userId);
        if (user == null) {
            return this.notFound(DelegatedAccessResource.messages[0]);
        }
        final ManagedAccountView view = this.buildView(user, this.store.findDelegatedAccessByUser(user));
        // Adding a user needs fewer than 20 entries and some user left to add; the extra 1 leaves
        // out the owner, since addUser refuses self-delegation. With 5 users in total and 4
        // entries, 5 > 5 is false.
        view.canAddUser = view.users.size() < 20
                && this.store.countUsers() > view.users.size() + 1;
        // Groups have no owner to exclude, so the store's group count is compared with the entry
        // count directly.
        view.canAddGroup = view.groups.size() < 20
                && this.store.countUserGroups() > view.groups.size();
        // For each record returned by this query, lists how this user is reached: a direct entry
        // counts only while usersEnabled is set, and each group containing the user counts only
        // while groupsEnabled is set, with groups sorted by name.
        view.accounts = this.store.findDelegatedAccessesByUser(user).stream()
                .map(access -> {
                    final List<String> users = new ArrayList<>();
                    if (access.usersEnabled && access.users.contains(user)) {
                        users.add(DelegatedAccessResource.messages[0]);
                    }
                    if (access.groupsEnabled) {
                        access.groups.stream()
                                .filter(group -> group.users.contains(user))
                                .sorted(Comparator.comparing(group -> group.name))
                                .forEach(group -> users.add(DelegatedAccessResource.messages[5] + group.name
                                        + ""));
                    }
                    // Each detail is keyed by the owner of that record, not by the user being
                    // viewed.
                    return new UserGrantDetail(access.user.id, access.user.username, users);
                })
                .toList();
        return Response.ok(view).build();
    }

    /**
     * Deletes the whole record for the user; 404 when either the user or the record is missing.
     */
    @DELETE
    @Path("/{userId}")
    @Audited
    public synchronized Response delete(@PathParam("userId") final String userId) {
        final User user = this.store.findUserById(userId);
        if (user == null) {
            return this.notFound(DelegatedAccessResource.messages[0]);
        }
        final DelegatedAccess access = this.store.findDelegatedAccessByUser(user);
        if (access == null) {
            return this.notFound(DelegatedAccessResource.messages[3]);
        }
        this.store.remove(access);
        this.logAction(AdminLog.Action.DELETE_DELEGATED_ACCESS, user);
        return Response.ok(new DefaultEnabledSettings()).build();
    }

    /**
     * Adds one delegate, creating the owner's record on demand when none exists yet.
     */
    @POST
    @Path("/{userId}/users/{delegateId}")
    @Audited
    public synchronized Response addUser(@PathParam("userId") final String userId,
                                         @PathParam("delegateId") final String delegateId) {
        final User user = this.store.findUserById(userId);
        final User delegate = this.store.findUserById(delegateId);
        if (user == null || delegate == null) {
            return this.notFound(DelegatedAccessResource.messages[0]);
        }
        // A user may not delegate to itself; this check runs before any record is looked up or
        // created.
        if (user.equals(delegate)) {
            return this.badRequest(DelegatedAccessResource.messages[12]);
        }
        final DelegatedAccess access = this.store.findDelegatedAccessByUser(user);
        final DelegatedAccess target = access == null ? this.createAccess(user) : access;
        // Already present and enabled is treated as success with no persist and no audit entry.
        if (target.users.contains(delegate) && target.usersEnabled) {
            return Response.ok(new DefaultEnabledSettings()).build();
        }
        // The limit of 20 applies only to a delegate not yet in the set; a present but disabled
        // delegate falls through and just turns usersEnabled back on.
        if (!target.users.contains(delegate) && target.users.size() >= 20) {
            return this.badRequest(DelegatedAccessResource.messages[7]);
        }
        target.users.add(delegate);
        target.usersEnabled = true;
        // Also persists a record that createAccess just built, so the first added delegate creates
        // the record.
        this.store.persist(target);
        this.logActionDetail(AdminLog.Action.ADD_DELEGATED_ACCESS_USER, user, delegate, null);
        return Response.ok(new DefaultEnabledSettings()).build();
    }

    /**
     * Same flow as addUser for groups: on-demand record, idempotent when present and enabled, and
     * the limit of 20 applies only to new groups.
     */
    @POST
    @Path("/{userId}/groups/{groupId}")
    @Audited
    public synchronized Response addGroup(@PathParam("userId") final String userId,
                                          @PathParam("groupId") final String groupId) {
        final User user = this.store.findUserById(userId);
        final UserGroup group = this.store.findUserGroupById(groupId);
        if (user == null || group == null) {
            // A missing user and a missing group give the same 404 message.
            return this.notFound(DelegatedAccessResource.messages[10]);
        }
        final DelegatedAccess access = this.store.findDelegatedAccessByUser(user);
        final DelegatedAccess target = access == null ? this.createAccess(user) : access;
        if (target.groups.contains(group) && target.groupsEnabled) {
            return Response.ok(new DefaultEnabledSettings()).build();
        }
        if (!target.groups.contains(group) && target.groups.size() >= 20) {
            return this.badRequest(DelegatedAccessResource.messages[11]);
        }
        target.groups.add(group);
        target.groupsEnabled = true;
        this.store.persist(target);
        this.logActionDetail(AdminLog.Action.ADD_DELEGATED_ACCESS_GROUP, user, null, group);
        return Response.ok(new DefaultEnabledSettings()).build();
    }

    /**
     * Removes one delegate; unlike the add handlers it never creates a record and never changes
     * usersEnabled.
     */
    @DELETE
    @Path("/{userId}/users/{delegateId}")
    @Audited
    public synchronized Response removeUser(@PathParam("userId") final String userId,
                                            @PathParam("delegateId") final String delegateId) {
        final User user = this.store.findUserById(userId);
        if (user == null) {
            return this.notFound(DelegatedAccessResource.messages[0]);
        }
        final DelegatedAccess access = this.store.findDelegatedAccessByUser(user);
        final User delegate = this.store.findUserById(delegateId);
        // remove returning false (the delegate is not in the set) is reported as 404, the same as
        // a missing record or delegate.
        if (access == null || delegate == null || !access.users.remove(delegate)) {
            return this.notFound(DelegatedAccessResource.messages[1]);
        }
        this.store.persist(access);
        this.logActionDetail(AdminLog.Action.REMOVE_DELEGATED_ACCESS_USER, user, delegate, null);
        return Response.ok(new DefaultEnabledSettings()).build();
    }

    /**
     * Group counterpart of removeUser: 404 when the record, group or membership is missing, and
     * groupsEnabled is left unchanged.
     */
    @DELETE
    @Path("/{userId}/groups/{groupId}")
    @Audited
    public synchronized Response removeGroup(@PathParam("userId") final String userId,
                                             @PathParam("groupId") final String groupId) {
        final User user = this.store.findUserById(userId);
        if (user == null) {
            return this.notFound(DelegatedAccessResource.messages[0]);
        }
        final DelegatedAccess access = this.store.findDelegatedAccessByUser(user);
        final UserGroup group = this.store.findUserGroupById(groupId);
        if (access == null || group == null || !access.groups.remove(group)) {
            return this.notFound(DelegatedAccessResource.messages[6]);
        }
        this.store.persist(access);
        this.logActionDetail(AdminLog.Action.REMOVE_DELEGATED_ACCESS_GROUP, user, null, group);
        return Response.ok(new DefaultEnabledSettings()).build();
    }

    /**
     * Builds an unsaved record with a new id and the current time; callers decide whether to
     * persist it.
     */
    private DelegatedAccess createAccess(final User user) {
        final DelegatedAccess access = new DelegatedAccess(
                IdGenerator.generateId(this.idGenerator),
                this.clock.now());
        access.user = user;
        return access;
    }

    /**
     * A null access yields configured false, both flags false and empty lists. Users are sorted by
     * username and groups by name, so the output order does not depend on the store's order.
     */
    private ManagedAccountView buildView(final User user, final DelegatedAccess access) {
        final ManagedAccountView view = new ManagedAccountView();
        view.id = user.id;
        view.username = user.username;
        view.configured = access != null;
        view.usersEnabled = access != null && access.usersEnabled;
        view.groupsEnabled = access != null && access.groupsEnabled;
        view.users = access == null
                ? List.of()
                : access.users.stream()
                .sorted(Comparator.comparing(u -> u.username))
                .map(u -> new UserReference(u.id, u.username))
                .toList();
        view.groups = access == null
                ? List.of()
                : access.groups.stream()
                .sorted(Comparator.comparing(g -> g.name))
                .map(g -> new GroupRef(g.id, g.name)).toList();
        // Always empty here; get replaces it with the records that reach the user.
        view.accounts = List.of();
        return view;
    }

    private void logAction(final AdminLog.Action action, final User user) {
        this.logActionDetail(action, user, null, null);
    }

    /**
     * The user is the record owner; the second user and the group are optional and only set on the
     * entry when non-null.
     */
    private void logActionDetail(final AdminLog.Action action, final User user, final User authenticationUser,
                                 final UserGroup userGroup) {
        final AdminLog.Builder builder = AdminLog.newBuilder(action)
                .actor(AdminLog.Actor.ADMINISTRATOR)
                .administrator(this.securityContext.getUserPrincipal().getName())
                .user(user);
        if (authenticationUser != null) {
            builder.authenticationUser(authenticationUser);
        }
        if (userGroup != null) {
            builder.userGroup(userGroup);
        }
        this.adminLogger.onAdminLog(builder.build());
    }

    /**
     * Every 404 body is the given message followed by the same fixed suffix from the message
     * table.
     */
    private Response notFound(final String message) {
        return Response.status(Response.Status.NOT_FOUND).entity(message + DelegatedAccessResource.messages[4]).build();
    }

    private Response badRequest(final String message) {
        return Response.status(Response.Status.BAD_REQUEST).entity(message).build();
    }

    private static ApiResponse[] contextState;
    private static final String[] messages;
    /**
     * Static holder that the static initializer sets to null during class loading.
     */
    public static void setContextState(ApiResponse[] contextState) {
        DelegatedAccessResource.contextState = contextState;
    }
    public static ApiResponse[] getContextState() {
        return contextState;
    }
    static {
        // Thirteen slots; the two decode calls below fill them back to back, the second starting
        // at the count returned by the first.
        final String[] decoded = new String[13];
        setContextState(null);
        final int count = decode(decoded, 0, "", (char) 4, 37);
        decode(decoded, count, "", ' ', 53);
        // Assigned only after both decode calls finish, so messages is never seen partly filled.
        messages = decoded;
    }

    // Reads length-prefixed, XOR-masked segments from packed into target starting at count; returns the new count.
    private static int decode(final String[] target, int count, final String packed, char length, final int key) {
        // Starting at -1 and incrementing first makes the first segment begin at 0 with the length
        // passed in; later segments skip their length character the same way.
        int position = -1;
        while (true) {
            position++;
            final char[] chars = packed.substring(position, position + length).toCharArray();
            int index = 0;
            do {
                // The mask index restarts at 0 for every segment, so each segment is unmasked
                // independently of the ones before it.
                chars[index] = (char) (chars[index] ^ (key ^ mask(index)));
                index++;
            } while (index < chars.length);
            target[count++] = new String(chars).intern();
            position += length;
            if (position >= packed.length()) {
                return count;
            }
            // The character just after a segment gives the length of the next one.
            length = packed.charAt(position);
        }
    }

    /**
     * Returns one of seven fixed values, repeating every 7 indexes, so index 7 gets the same value
     * as index 0.
     */
    private static int mask(final int index) {
        switch (index % 7) {
            case 0:
                return 110;
            case 1:
                return 52;
            case 2:
                return 29;
            case 3:
                return 120;
            case 4:
                return 64;
            case 5:
                return 75;
            default:
                return 41;
        }
    }
}
