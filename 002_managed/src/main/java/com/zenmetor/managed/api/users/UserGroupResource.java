/*
 * Serves the admin REST endpoints under /user-groups: creating, listing, showing, renaming and
 * deleting user groups, and acting on their members. Each handler first loads the group by id from
 * the injected ManagedRepository and answers 404 if it is missing, then validates or checks
 * preconditions, changes entities through the same repository, and records AdminLog and, for
 * membership changes, UserLog entries through AuditListener. The bulk handlers share resolveUsers,
 * which turns a UserSelector into a list of users, and most then re-check membership before
 * acting. Response messages come from the STRINGS table, which a static initializer builds once
 * when the class loads. The acting administrator's name is taken from the request's
 * SecurityContext for every admin log entry.
 */
package com.zenmetor.managed.api.users;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.stream.Collectors;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.inject.Inject;
import jakarta.validation.ConstraintViolation;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.SecurityContext;

import com.zenmetor.managed.app.security.AdminOnly;
import com.zenmetor.managed.app.security.Audited;
import com.zenmetor.managed.filter.RateCounter;
import com.zenmetor.managed.app.security.SessionBound;
import com.zenmetor.managed.dto.ApiResponse;
import com.zenmetor.managed.dto.DefaultEnabledSettings;
import com.zenmetor.managed.dto.DescribedEntity;
import com.zenmetor.managed.dto.GroupForm;
import com.zenmetor.managed.dto.UserAllSelector;
import com.zenmetor.managed.dto.UserDetails;
import com.zenmetor.managed.dto.UserFilterSelector;
import com.zenmetor.managed.dto.UserGroupPage;
import com.zenmetor.managed.dto.UserGroupRequest;
import com.zenmetor.managed.dto.UserGroupSummary;
import com.zenmetor.managed.dto.UserIdRequest2;
import com.zenmetor.managed.dto.UserIdSelector;
import com.zenmetor.managed.dto.UserPage;
import com.zenmetor.managed.dto.UserSelector;
import com.zenmetor.managed.api.model.dto.groups.CreateGroupValidationGroup;
import com.zenmetor.managed.api.model.dto.groups.UpdateGroupValidationGroup;
import com.zenmetor.managed.validation2.ExistingUserValidator;
import com.zenmetor.managed.validation2.UniqueUsernameValidator;
import com.zenmetor.managed.validation2.ValidatorFacade;
import com.zenmetor.managed.f.AdminLog;
import com.zenmetor.managed.f.EnrollmentPortalSettings;
import com.zenmetor.managed.f.Settings;
import com.zenmetor.managed.f.User;
import com.zenmetor.managed.f.UserGroup;
import com.zenmetor.managed.f.UserLog;
import com.zenmetor.managed.otp.EnrollmentEmails;
import com.zenmetor.managed.otp.IdGenerator;
import com.zenmetor.managed.otp.UserService;
import com.zenmetor.managed.audit.AuditListener;
import com.zenmetor.managed.audit.TimeSource;
import com.zenmetor.managed.audit.ManagedRepository;
import com.zenmetor.managed.audit.SmtpSessionFactory;
import com.zenmetor.managed.audit.BytesHandler;

/**
 * Application-scoped JAX-RS resource, so one instance serves all requests; per-request data comes
 * only from parameters and the injected SecurityContext.
 */
@SessionBound
@Path("/user-groups")
@AdminOnly
@ApplicationScoped
public class UserGroupResource {

    /**
     * Number of users per page in getUserGroup; it is used for the page-count arithmetic, passed
     * to the paged query and echoed in the response.
     */
    public static final int PAGE_SIZE = 25;

    /**
     * Single data-access object for groups, users, settings and reference counts; every handler
     * reads and writes through it.
     */
    @Inject
    private ManagedRepository adminPortalDatabase;

    /**
     * Supplies the current instant for new groups and user details, and resolves time-zone ids
     * into TimeZone objects.
     */
    @Inject
    private TimeSource clock;

    /**
     * Passed to IdGenerator when a group id is created and forwarded to the enrollment email
     * sender.
     */
    @Inject
    private BytesHandler idSource;

    /**
     * Receives every AdminLog and UserLog entry these handlers build.
     */
    @Inject
    private AuditListener auditService;

    /**
     * Per-request security context; getUserPrincipal().getName() supplies the administrator name
     * for each admin log entry.
     */
    @Context
    private SecurityContext context;

    /**
     * Mail session source that is forwarded only to the enrollment email sender.
     */
    @Inject
    SmtpSessionFactory mailer;

    /**
     * Message and keyword table filled by the static initializer below; handlers use it as
     * response bodies, as format strings and as the accepted sort keywords.
     */
    private static final String[] STRINGS;

    // Decodes the string table from its encoded parts
    static {
        // Eighteen slots, matching the highest index read from STRINGS, which is 17; parts from
        // both blobs fill the slots in order through the shared count.
        String[] decoded = new String[18];
        int count = 0;
        // Parallel arrays: for each blob, the length of its first part and the key used to decode
        // all of its parts.
        String[] blobs = { "", "" };
        int[] firstPartLengths = { 25, 20 };
        int[] keys = { 120, 21 };
        for (int blob = 0; blob < blobs.length; blob++) {
            String data = blobs[blob];
            int partLength = firstPartLengths[blob];
            // Starts at -1 so the increment at the top of the loop lands on index 0 for the first
            // part.
            int position = -1;
            while (true) {
                position++;
                // Takes partLength characters from the current position, for example characters 0
                // to 24 when the first length is 25.
                decoded[count++] = decode(data.substring(position, position + partLength), keys[blob]);
                // Moves past the part just read; with a first length of 25 the position becomes
                // 25.
                position += partLength;
                // Reaching the end of the blob ends this blob, and the next blob starts with its
                // own first length and key.
                if (position >= data.length()) {
                    break;
                }
                // The next part length is the numeric value of the character right after the part;
                // the loop's increment then skips that character, so the next part begins at 26 in
                // the example above.
                partLength = data.charAt(position);
            }
        }
        STRINGS = decoded;
    }

    /**
     * Reverses the per-character encoding of one part, using that blob's key and a mask that
     * repeats every seven characters.
     */
    private static String decode(String part, int key) {
        char[] chars = part.toCharArray();
        int i = 0;
        do {
            int mask;
            // The mask depends only on the character's index modulo 7, so characters 0, 7, 14 and
            // so on share one mask.
            switch (i % 7) {
                case 0:
                    mask = 75;
                    break;
                case 1:
                    mask = 31;
                    break;
                case 2:
                    mask = 92;
                    break;
                case 3:
                    mask = 84;
                    break;
                case 4:
                    mask = 127;
                    break;
                case 5:
                    mask = 103;
                    break;
                default:
                    mask = 83;
                    break;
            }
            // XOR is its own inverse, so the same key and mask both encode and decode a character.
            chars[i] = (char) (chars[i] ^ (key ^ mask));
            i++;
        } while (i < chars.length);
        // Interning makes equal decoded strings share one instance.
        return new String(chars).intern();
    }

    /**
     * Rejects creation once 250 groups exist, then validates the form, stores a new group with a
     * fresh id and the current time, and logs the creation. With 249 existing groups the request
     * continues; with 250 it gets 400 with STRINGS[5] formatted with the limit. The count check
     * runs before validation, so at the limit no validation errors are reported.
     */
    @Audited
    @POST
    @Path("/")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response createUserGroup(GroupForm form) {
        // ===== Check user group limit =====

        long userGroupCount = adminPortalDatabase.countUserGroups();
        if (userGroupCount >= 250L) {
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity(String.format(STRINGS[5], 250))
                    .build();
        }

        // Validates only the constraints in CreateGroupValidationGroup, with an
        // ExistingUserValidator backed by the repository added to the standard checks.
        Set<ConstraintViolation<GroupForm>> validationErrors =
                new ValidatorFacade().withConstraintValidator(new ExistingUserValidator(adminPortalDatabase))
                        .validate(form, CreateGroupValidationGroup.class);

        // Any violation stops the request before anything is stored; the violations are turned
        // into the response body.
        if (!validationErrors.isEmpty()) {
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity(ApiResponse.fromViolations(validationErrors))
                    .build();
        }

        UserGroup newGroup = new UserGroup(IdGenerator.generateId(idSource), clock.now());
        // The name is stored trimmed while the description is stored exactly as sent.
        newGroup.name = form.name.trim();
        newGroup.description = form.description;

        adminPortalDatabase.persist(newGroup);

        // Logged after persist, so the log entry refers to the group that was just stored.
        auditService.onAdminLog(AdminLog.newBuilder(AdminLog.Action.CREATE_USER_GROUP)
                .actor(AdminLog.Actor.ADMINISTRATOR)
                .administrator(context.getUserPrincipal().getName())
                .userGroup(newGroup)
                .build());

        return Response.status(Response.Status.OK)
                .entity(new DefaultEnabledSettings())
                .build();
    }

    /**
     * Returns every group matching the optional keywords, each with its member count, plus the
     * overall group count and the matching count.
     */
    @GET
    @Path("/")
    @Produces(MediaType.APPLICATION_JSON)
    public Response listUserGroups(@QueryParam("keywords") String searchKeywords) {
        List<UserGroup> filteredGroups = adminPortalDatabase.findUserGroupsForUser(searchKeywords);

        UserGroupPage response = new UserGroupPage();
        List<UserGroupSummary> summaryList = new ArrayList<>();

        for (UserGroup group: filteredGroups) {
            UserGroupSummary summary = UserGroupSummary.fromEntity(group);
            // The member count is the size of each group's users collection, taken one group at a
            // time.
            summary.userCount = group.users.size();
            summaryList.add(summary);
        }

        response.userGroups = summaryList;
        // Counts all groups regardless of keywords, so it can be larger than
        // filteredUserGroupsCount.
        response.allUserGroupsCount = adminPortalDatabase.countUserGroups();
        response.filteredUserGroupsCount = filteredGroups.size();
        response.keywords = searchKeywords;

        return Response.status(Response.Status.OK)
                .entity(response)
                .build();
    }

    /**
     * Returns one group with a single page of its members, filtered by keywords and account states
     * and optionally sorted. Dates in the user details are built with the current instant and the
     * time zone from the global settings.
     */
    @GET
    @Path("/{userGroupId}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getUserGroup(
            @PathParam("userGroupId") String userGroupId,
            @QueryParam("keywords") String searchKeywords,
            @QueryParam("stateFilters") List<String> stateFilterParams,
            @DefaultValue("1") @QueryParam("page") RateCounter pageNumber,
            @QueryParam("sortByOrder") String sortDirection,
            @QueryParam("sortByField") String sortColumn) {

        Set<User.State> accountStateFilters;
        // An absent stateFilters parameter reaches the method as an empty list, which becomes an
        // empty state set for the queries.
        if (stateFilterParams.isEmpty()) {
            accountStateFilters = Collections.emptySet();
        }
        else {
            // Each state string is converted through User.State.fromString; repeated values
            // collapse into one set entry.
            accountStateFilters = stateFilterParams.stream().map(User.State::fromString).collect(Collectors.toSet());
        }

        UserGroup groupEntity = adminPortalDatabase.findUserGroupById(userGroupId);

        if (groupEntity == null) {
            return Response.status(Response.Status.NOT_FOUND)
                    .entity(STRINGS[3])
                    .build();
        }

        // Counts only the members that match the keywords and state filters; the total member
        // count on the next line ignores them.
        long matchingUsersCount = adminPortalDatabase.countUsersInGroup(searchKeywords, accountStateFilters, groupEntity);
        long totalMembersCount = groupEntity.users.size();

        // Ceiling division: 60 matching users give 60 / 25 = 2 plus 1 for the remainder of 10, so
        // 3 pages; 50 users give exactly 2.
        long totalPages = (matchingUsersCount / PAGE_SIZE) + (((matchingUsersCount % PAGE_SIZE) != 0L) ? 1L : 0L);

        // Validate page number
        int safePageNumber;
        // With no matching users there are zero pages, and page 1 is still reported so the page
        // number is never 0.
        if (totalPages == 0L) {
            safePageNumber = 1;
        }
        else if (pageNumber.intValue() > totalPages) {
            // A page beyond the last is pulled back to the last page: asking for page 5 of 3
            // returns page 3.
            safePageNumber = (int) totalPages;
        }
        else {
            safePageNumber = pageNumber.intValue();
        }

        Instant currentInstant = clock.now();
        // The time zone id comes from the global settings and is resolved by the clock into a
        // TimeZone used when building each UserDetails.
        String superAdminTzId =
                adminPortalDatabase.getSettings().timeZone;
        TimeZone superAdminTimeZone = clock.zoneById(superAdminTzId);

        // Drop the sort parameters unless both the order and the field are recognized
        boolean isValidSortOrder = STRINGS[8].equals(sortDirection)
                || STRINGS[13].equals(sortDirection);
        // An unrecognized order also clears the field, so the query never gets a field without an
        // order.
        if (!isValidSortOrder) {
            sortDirection = null;
            sortColumn = null;
        }

        // The field is checked after the order step, so when the order was already rejected the
        // null field fails here as well and both stay null.
        boolean isValidSortField = STRINGS[17].equals(sortColumn)
                || STRINGS[6].equals(sortColumn)
                || STRINGS[11].equals(sortColumn);
        if (!isValidSortField) {
            sortDirection = null;
            sortColumn = null;
        }

        // The page object is filled with users and counts below and then attached to the group
        // summary.
        UserPage paginatedUsers = new UserPage();

        // Fetch the requested page of users
        List<User> usersList = adminPortalDatabase.searchGroupUsers(
                groupEntity, searchKeywords, accountStateFilters, sortDirection, sortColumn, safePageNumber, PAGE_SIZE);

        // Convert to UserDetails dto
        paginatedUsers.users = usersList.stream()
                .map(u -> UserDetails.fromUserEntity(u, currentInstant, superAdminTimeZone))
                .collect(Collectors.toList());

        // Set other required fields
        paginatedUsers.allUsersCount = totalMembersCount;
        // filteredUsersCount is the count computed from the filters, not the number of users on
        // this page.
        paginatedUsers.filteredUsersCount = matchingUsersCount;
        paginatedUsers.pageCount = totalPages;
        paginatedUsers.pageSize = PAGE_SIZE;
        paginatedUsers.currentPage = safePageNumber;
        paginatedUsers.keywords = searchKeywords;
        // The raw state filter strings are echoed back as received, not the converted set.
        paginatedUsers.stateFilters = stateFilterParams;

        UserGroupSummary summary = UserGroupSummary.fromEntity(groupEntity);
        // The member count is narrowed from long to int to fit the summary field.
        summary.userCount = (int) totalMembersCount;
        summary.paginatedUsersList = paginatedUsers;

        // The sort values are echoed after the checks above, so rejected values come back as null.
        paginatedUsers.sortByField = sortColumn;
        paginatedUsers.sortByOrder = sortDirection;

        return Response.status(Response.Status.OK)
                .entity(summary)
                .build();
    }

    /**
     * Returns only the group's name and description, the fields that updateUserGroup can change.
     */
    @GET
    @Path("/{userGroupId}/edit-info")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getEditInfo(@PathParam("userGroupId") String userGroupId) {

        UserGroup groupEntity = adminPortalDatabase.findUserGroupById(userGroupId);

        if (groupEntity == null) {
            return Response.status(Response.Status.NOT_FOUND)
                    .entity(STRINGS[0])
                    .build();
        }

        DescribedEntity editInfo = new DescribedEntity();
        editInfo.name = groupEntity.name;
        editInfo.description = groupEntity.description;

        return Response.status(Response.Status.OK)
                .entity(editInfo)
                .build();
    }

    /**
     * Validates the request with the update constraint group, then replaces the name and
     * description and logs the edit; any violation returns 400 and leaves the group unchanged.
     */
    @Audited
    @PUT
    @Path("/{userGroupId}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response updateUserGroup(
            @PathParam("userGroupId") String userGroupId,
            UserGroupRequest updatedGroupData) {

        UserGroup existingGroup = adminPortalDatabase.findUserGroupById(userGroupId);

        if (existingGroup == null) {
            return Response.status(Response.Status.NOT_FOUND)
                    .entity(STRINGS[7])
                    .build();
        }

        // The unique-name validator is built with the group's current name, read before any field
        // is changed.
        Set<ConstraintViolation<UserGroupRequest>> groupErrors = new ValidatorFacade()
                .withConstraintValidator(new UniqueUsernameValidator(adminPortalDatabase, existingGroup.name))
                .validate(updatedGroupData, UpdateGroupValidationGroup.class);

        if (groupErrors.isEmpty()) {
            // As on creation, the new name is trimmed and the description is stored as sent.
            existingGroup.name = updatedGroupData.name.trim();
            existingGroup.description = updatedGroupData.description;

            adminPortalDatabase.persist(existingGroup);

            auditService.onAdminLog(AdminLog.newBuilder(AdminLog.Action.EDIT_USER_GROUP)
                    .actor(AdminLog.Actor.ADMINISTRATOR)
                    .administrator(context.getUserPrincipal().getName())
                    .userGroup(existingGroup)
                    .build());
        }
        else {
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity(ApiResponse.fromViolations(groupErrors))
                    .build();
        }

        return Response.status(Response.Status.OK)
                .entity(new DefaultEnabledSettings())
                .build();
    }

    /**
     * Deletes a group only when nothing refers to it; three checks run in order and the first one
     * that finds references returns 409 with its own message. The delete is logged before the
     * group is removed, and flush sends the removal to the database before the response is built.
     */
    @Audited
    @DELETE
    @Path("/{userGroupId}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response deleteUserGroup(@PathParam("userGroupId") String userGroupId) {
        UserGroup groupEntity = adminPortalDatabase.findUserGroupById(userGroupId);

        if (groupEntity == null) {
            return Response.status(Response.Status.NOT_FOUND)
                    .entity(STRINGS[7])
                    .build();
        }

        // First check: a plain count of blocking references; any count above zero stops the
        // delete.
        if (adminPortalDatabase.countBlockingReferences(groupEntity) > 0L) {
            return Response.status(Response.Status.CONFLICT)
                    .entity(STRINGS[14])
                    .build();
        }

        // Second check: the group's policy references are loaded and their number is formatted
        // into the conflict message.
        List<?> references = adminPortalDatabase.findUserGroupPoliciesByGroup(groupEntity);
        if (!references.isEmpty()) {
            return Response.status(Response.Status.CONFLICT)
                    .entity(String.format(STRINGS[4], references.size()))
                    .build();
        }

        // Third check: the count of other referencing entities is formatted into the message,
        // followed by a second format argument chosen on whether the count is exactly 1.
        long referenceCount = adminPortalDatabase.countReferencingEntities(groupEntity);
        if (referenceCount > 0L) {
            return Response.status(Response.Status.CONFLICT)
                    .entity(String.format(STRINGS[12], referenceCount, (referenceCount == 1L) ? "" : ""))
                    .build();
        }

        // The log entry is built while the group still exists, before remove and flush.
        auditService.onAdminLog(AdminLog.newBuilder(AdminLog.Action.DELETE_USER_GROUP)
                .actor(AdminLog.Actor.ADMINISTRATOR)
                .administrator(context.getUserPrincipal().getName())
                .userGroup(groupEntity)
                .build());

        adminPortalDatabase.remove(groupEntity);
        adminPortalDatabase.flush();

        return Response.status(Response.Status.OK)
                .entity(new DefaultEnabledSettings())
                .build();
    }

    /**
     * Adds one user to a group and writes both a user log and an admin log entry. The logs are
     * written before the add and regardless of whether the user was already a member.
     */
    @Audited
    @POST
    @Path("/{userGroupId}/users")
    @Produces(MediaType.APPLICATION_JSON)
    public Response addUser(
            @PathParam("userGroupId") String userGroupId,
            UserIdRequest2 userIdData) {

        UserGroup groupEntity = adminPortalDatabase.findUserGroupById(userGroupId);

        if (groupEntity == null) {
            return Response.status(Response.Status.NOT_FOUND)
                    .entity(STRINGS[7])
                    .build();
        }

        // A user id that matches no user gives 404 after the group lookup succeeded, so the group
        // check always comes first.
        User userToAdd = adminPortalDatabase.findUserById(userIdData.userId);
        if (userToAdd == null) {
            return Response.status(Response.Status.NOT_FOUND)
                    .entity(STRINGS[9])
                    .build();
        }

        auditService.onUserLog(UserLog.newBuilder(UserLog.Action.ADD_USER_TO_GROUP)
                .user(userToAdd)
                .userGroup(groupEntity)
                .build());

        auditService.onAdminLog(AdminLog.newBuilder(AdminLog.Action.ADD_USER_TO_GROUP)
                .actor(AdminLog.Actor.ADMINISTRATOR)
                .administrator(context.getUserPrincipal().getName())
                .user(userToAdd)
                .userGroup(groupEntity)
                .build());

        // The group is changed through its users collection and then persisted as a whole.
        groupEntity.users.add(userToAdd);
        adminPortalDatabase.persist(groupEntity);

        return Response.status(Response.Status.OK)
                .entity(new DefaultEnabledSettings())
                .build();
    }

    /**
     * Removes one user from a group. It answers 200 whether or not the user was a member; logs are
     * written only when the user was actually removed.
     */
    @Audited
    @DELETE
    @Path("/{userGroupId}/users/{userId}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response removeUser(
            @PathParam("userGroupId") String userGroupId,
            @PathParam("userId") String userId) {

        UserGroup groupEntity = adminPortalDatabase.findUserGroupById(userGroupId);

        if (groupEntity == null) {
            return Response.status(Response.Status.NOT_FOUND)
                    .entity(STRINGS[7])
                    .build();
        }

        User userToRemove = adminPortalDatabase.findUserById(userId);
        if (userToRemove == null) {
            return Response.status(Response.Status.NOT_FOUND)
                    .entity(STRINGS[2])
                    .build();
        }

        // Collection.remove returns true only when an element was removed, so logs record real
        // removals only.
        if (groupEntity.users.remove(userToRemove)) {
            auditService.onUserLog(UserLog.newBuilder(UserLog.Action.REMOVE_USER_FROM_GROUP)
                    .user(userToRemove)
                    .userGroup(groupEntity)
                    .build());

            auditService.onAdminLog(AdminLog.newBuilder(AdminLog.Action.REMOVE_USER_FROM_GROUP)
                    .actor(AdminLog.Actor.ADMINISTRATOR)
                    .administrator(context.getUserPrincipal().getName())
                    .user(userToRemove)
                    .userGroup(groupEntity)
                    .build());
        }

        // Persisted on both paths, including when nothing was removed.
        adminPortalDatabase.persist(groupEntity);

        return Response.status(Response.Status.OK)
                .entity(new DefaultEnabledSettings())
                .build();
    }

    /**
     * Copies the users picked by the selector from the source group into the destination group.
     * Users stay in the source group; only the destination gains members.
     */
    @Audited
    @POST
    @Path("/{fromUserGroupId}/users/bulk-add/{toUserGroupId}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response bulkAddUsers(
            @PathParam("fromUserGroupId") String sourceGroupId,
            @PathParam("toUserGroupId") String destinationGroupId,
            UserSelector selectorCriteria) {

        // Both groups must exist; either missing id returns 404 with the same message.
        UserGroup sourceGroupEntity = adminPortalDatabase.findUserGroupById(sourceGroupId);

        if (sourceGroupEntity == null) {
            return Response.status(Response.Status.NOT_FOUND)
                    .entity(STRINGS[7])
                    .build();
        }

        UserGroup destinationGroupEntity = adminPortalDatabase.findUserGroupById(destinationGroupId);

        if (destinationGroupEntity == null) {
            return Response.status(Response.Status.NOT_FOUND)
                    .entity(STRINGS[7])
                    .build();
        }

        // With a filter or all selector the users come from the source group; with an id selector
        // they are looked up by id and are not limited to the source group.
        List<User> usersToMigrate = resolveUsers(selectorCriteria, sourceGroupEntity);

        for (User usrSummary: usersToMigrate) {
            // Each resolved user is looked up again by id, and the result of that lookup is what
            // gets added.
            User fullUserProfile = adminPortalDatabase.findUserById(usrSummary.id);

            // Logging and persisting happen only when add reports that the collection changed, so
            // a user the collection already holds produces no log entries.
            if (destinationGroupEntity.users.add(fullUserProfile)) {
                auditService.onUserLog(UserLog.newBuilder(UserLog.Action.ADD_USER_TO_GROUP)
                        .user(fullUserProfile)
                        .userGroup(destinationGroupEntity)
                        .build());

                auditService.onAdminLog(AdminLog.newBuilder(AdminLog.Action.ADD_USER_TO_GROUP)
                        .actor(AdminLog.Actor.ADMINISTRATOR)
                        .administrator(context.getUserPrincipal().getName())
                        .user(fullUserProfile)
                        .userGroup(destinationGroupEntity)
                        .build());

                // The destination group is persisted once for each user that was added, inside the
                // loop.
                adminPortalDatabase.persist(destinationGroupEntity);
            }
        }

        return Response.status(Response.Status.OK)
                       .entity(new DefaultEnabledSettings())
                       .build();
    }

    /**
     * Removes the selected users from one group and logs each removal that actually happened.
     */
    @Audited
    @POST
    @Path("/{userGroupId}/users/bulk-remove")
    @Produces(MediaType.APPLICATION_JSON)
    public Response bulkRemoveUsers(
            @PathParam("userGroupId") String targetGroupId,
            UserSelector criteria) {

        UserGroup targetGroupEntity = adminPortalDatabase.findUserGroupById(targetGroupId);

        if (targetGroupEntity == null) {
            return Response.status(Response.Status.NOT_FOUND)
                    .entity(STRINGS[7])
                    .build();
        }

        List<User> usersToDelete = resolveUsers(criteria, targetGroupEntity);

        for (User userSummary : usersToDelete) {
            User detailedUser = adminPortalDatabase.findUserById(userSummary.id);

            // Users not in the group make remove return false and are skipped without logs; this
            // also covers users picked by id from outside the group.
            if (targetGroupEntity.users.remove(detailedUser)) {
                auditService.onUserLog(UserLog.newBuilder(UserLog.Action.REMOVE_USER_FROM_GROUP)
                        .user(detailedUser)
                        .userGroup(targetGroupEntity)
                        .build());

                auditService.onAdminLog(AdminLog.newBuilder(AdminLog.Action.REMOVE_USER_FROM_GROUP)
                        .actor(AdminLog.Actor.ADMINISTRATOR)
                        .administrator(context.getUserPrincipal().getName())
                        .user(detailedUser)
                        .userGroup(targetGroupEntity)
                        .build());

                // Persisted after each successful removal, not once at the end.
                adminPortalDatabase.persist(targetGroupEntity);
            }
        }

        return Response.status(Response.Status.OK)
                       .entity(new DefaultEnabledSettings())
                       .build();
    }

    /**
     * Deletes the user accounts picked by the selector, limited to those that belong to the group;
     * deleting and its logging are left to UserService.deleteUser.
     */
    @Audited
    @POST
    @Path("/{userGroupId}/users/bulk-delete")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response bulkDeleteUsers(
            @PathParam("userGroupId") String targetGroupId,
            UserSelector selectorCriteria) {

        UserGroup targetGroupEntity = adminPortalDatabase.findUserGroupById(targetGroupId);

        if (targetGroupEntity == null) {
            return Response.status(Response.Status.NOT_FOUND)
                    .entity(STRINGS[7])
                    .build();
        }

        List<User> matchingUsers = resolveUsers(selectorCriteria, targetGroupEntity);
        for (User currentUser : matchingUsers) {
            User fullUsrEntity = adminPortalDatabase.findUserById(currentUser.id);

            // Membership is checked because an id selector can return users from any group.
            if (targetGroupEntity.users.contains(fullUsrEntity)) {
                UserService.deleteUser(
                        fullUsrEntity,
                        adminPortalDatabase,
                        auditService,
                        AdminLog.Actor.ADMINISTRATOR,
                        context.getUserPrincipal().getName());
            }
        }

        return Response.status(Response.Status.OK)
                       .entity(new DefaultEnabledSettings())
                       .build();
    }

    /**
     * Revokes the selected users that belong to the group through UserService.revokeUser, one user
     * at a time.
     */
    @Audited
    @POST
    @Path("/{userGroupId}/users/bulk-revoke")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response bulkRevokeUsers(
            @PathParam("userGroupId") String targetGroupId,
            UserSelector requestSelector) {

        UserGroup targetGroupEntity = adminPortalDatabase.findUserGroupById(targetGroupId);

        if (targetGroupEntity == null) {
            return Response.status(Response.Status.NOT_FOUND)
                    .entity(STRINGS[7])
                    .build();
        }

        List<User> usersToRevoke = resolveUsers(requestSelector, targetGroupEntity);
        for (User usr: usersToRevoke) {
            User fetchedUsr = adminPortalDatabase.findUserById(usr.id);

            // Same membership check as the other bulk actions, so ids outside the group are
            // ignored.
            if (targetGroupEntity.users.contains(fetchedUsr)) {
                UserService.revokeUser(
                        adminPortalDatabase,
                        auditService,
                        fetchedUsr,
                        AdminLog.Actor.ADMINISTRATOR,
                        context.getUserPrincipal().getName());
            }
        }

        return Response.status(Response.Status.OK)
                .entity(new DefaultEnabledSettings())
                .build();
    }

    /**
     * Suspends the selected users that belong to the group through UserService.suspendUser, one
     * user at a time.
     */
    @Audited
    @POST
    @Path("/{userGroupId}/users/bulk-suspend")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response bulkSuspendUsers(
            @PathParam("userGroupId") String targetGroupId,
            UserSelector requestSelector) {

        UserGroup targetGroupEntity = adminPortalDatabase.findUserGroupById(targetGroupId);

        if (targetGroupEntity == null) {
            return Response.status(Response.Status.NOT_FOUND)
                    .entity(STRINGS[7])
                    .build();
        }

        List<User> usersToSuspend = resolveUsers(requestSelector, targetGroupEntity);
        for (User usr: usersToSuspend) {
            User fetchedUsr = adminPortalDatabase.findUserById(usr.id);

            // Users outside the group are skipped, so an id selector cannot reach them through
            // this group.
            if (targetGroupEntity.users.contains(fetchedUsr)) {
                UserService.suspendUser(
                        adminPortalDatabase,
                        auditService,
                        fetchedUsr,
                        AdminLog.Actor.ADMINISTRATOR,
                        context.getUserPrincipal().getName());
            }
        }

        return Response.status(Response.Status.OK)
                .entity(new DefaultEnabledSettings())
                .build();
    }

    /**
     * Unsuspends the selected users that belong to the group through UserService.unsuspendUser; it
     * answers 404 with STRINGS[1] when the group is missing.
     */
    @Audited
    @POST
    @Path("/{userGroupId}/users/bulk-unsuspend")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response bulkUnsuspendUsers(
            @PathParam("userGroupId") String targetGroupId,
            UserSelector userSelector) {

        UserGroup targetGroupEntity = adminPortalDatabase.findUserGroupById(targetGroupId);

        if (targetGroupEntity == null) {
            return Response.status(Response.Status.NOT_FOUND)
                    .entity(STRINGS[1])
                    .build();
        }

        List<User> selectedUsers = resolveUsers(userSelector, targetGroupEntity);
        for (User targetUser : selectedUsers) {
            User fullUserObject = adminPortalDatabase.findUserById(targetUser.id);

            // Only members of the group are passed on; other resolved users are ignored.
            if (targetGroupEntity.users.contains(fullUserObject)) {
                UserService.unsuspendUser(
                        adminPortalDatabase,
                        auditService,
                        fullUserObject,
                        AdminLog.Actor.ADMINISTRATOR,
                        context.getUserPrincipal().getName());
            }
        }

        return Response.status(Response.Status.OK)
                       .entity(new DefaultEnabledSettings())
                       .build();
    }

    /**
     * Sends an enrollment email to each selected member of the group. It needs the group to exist,
     * SMTP to be enabled in the settings and the enrollment portal to be enabled, checked in that
     * order, and stops with 404 or 409 at the first check that fails.
     */
    @Audited
    @POST
    @Path("/{userGroupId}/bulk-enrollment-email")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public Response sendBulkEnrollmentEmail(
            @PathParam("userGroupId") String targetGroupId,
            UserSelector userSelector) {

        UserGroup targetGroupEntity = adminPortalDatabase.findUserGroupById(targetGroupId);
        if (targetGroupEntity == null) {
            return Response.status(Response.Status.NOT_FOUND)
                    .entity(STRINGS[16])
                    .build();
        }

        // The settings are read once and the same object is passed to every email send below.
        Settings settings =
                adminPortalDatabase.getSettings();
        // Checked before any user is resolved, so a 409 here means no email was attempted.
        if (!settings.smtpEnabled) {
            return Response.status(Response.Status.CONFLICT)
                    .entity(STRINGS[10])
                    .build();
        }

        // The enrollment portal settings are checked after SMTP and also passed unchanged to each
        // send.
        EnrollmentPortalSettings enrollmentSettings = adminPortalDatabase.getEnrollmentPortalSettings();
        if (!enrollmentSettings.enabled) {
            return Response.status(Response.Status.CONFLICT)
                    .entity(STRINGS[15])
                    .build();
        }

        List<User> selectedUsers = resolveUsers(userSelector, targetGroupEntity);
        for (User selectedUser : selectedUsers) {
            User fullUserProfile = adminPortalDatabase.findUserById(selectedUser.id);

            // Only members of the group get an email; each send receives the repository, id
            // source, mailer, audit listener and clock it needs.
            if (targetGroupEntity.users.contains(fullUserProfile)) {
                EnrollmentEmails.sendEnrollmentEmail(
                        adminPortalDatabase,
                        idSource,
                        mailer,
                        auditService,
                        clock,
                        fullUserProfile,
                        enrollmentSettings,
                        settings,
                        AdminLog.Actor.ADMINISTRATOR,
                        context.getUserPrincipal().getName());
            }
        }

        return Response.status(Response.Status.OK)
               .entity(new DefaultEnabledSettings())
               .build();
    }

    /**
     * Turns a selector into users: an id selector gives the users found by id, a filter selector
     * gives the group's members matching the keywords and states, and an all selector gives every
     * member of the group. Any other selector type, including null, gives an empty list, so
     * callers can always loop over the result.
     */
    public List<User> resolveUsers(UserSelector selector, UserGroup userGroup) {

        List<User> result = null;

        // instanceof is false for null, so a missing selector falls through every branch and gets
        // the empty list at the end.
        if (selector instanceof UserIdSelector)
        {
            UserIdSelector idSelector = (UserIdSelector) selector;
            result = new ArrayList<>();

            // Ids with no matching user are dropped without an error, so the result can be shorter
            // than the id list.
            for (String userId : idSelector.userIds) {
                User user = adminPortalDatabase.findUserById(userId);
                if (user != null) {
                    result.add(user);
                }
            }
        }
        else if (selector instanceof UserFilterSelector)
        {
        	UserFilterSelector filterSelector = (UserFilterSelector) selector;

            // Each state string goes through User.State.fromString, and repeated states collapse
            // in the set.
            Set<User.State> stateFilters =
                    filterSelector.stateFilters.stream().map(User.State::fromString).collect(Collectors.toSet());

            result = adminPortalDatabase.findUsersInGroup(
                        filterSelector.keywords, stateFilters, userGroup);
        }
        else if (selector instanceof UserAllSelector)
        {
        	// Returns the whole membership of the group with no filtering.
        	result = adminPortalDatabase.findUsersByGroup(userGroup);
        }

        // Only the empty-list substitute is created here; a list from the repository is returned
        // as it came.
        return (result == null) ? new ArrayList<>() : result;
    }

}
