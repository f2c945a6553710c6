/*
 * Serves REST endpoints under /applications for listing, creating, renaming and deleting
 * applications, reading their API key, and managing the one application policy and the ordered
 * user-group policies attached to each. Most handlers first load the application by its path id
 * through the injected repository and answer 404 with a text from the static messages table when
 * it is absent. They then validate input, change entities, persist them and send an AdminLog entry
 * to the audit listener, naming the caller's principal as administrator. Most mutating handlers
 * answer 200 with an empty DefaultEnabledSettings body.
 */
package com.zenmetor.managed.api.users;

import com.zenmetor.managed.dto.ApiKeyInfo;
import com.zenmetor.managed.dto.ApiResponse;
import com.zenmetor.managed.dto.ApplicationPolicyDto;
import com.zenmetor.managed.dto.ApplicationSummary;
import com.zenmetor.managed.dto.ApplicationTypesDto;
import com.zenmetor.managed.dto.DefaultEnabledSettings;
import com.zenmetor.managed.dto.NameForm;
import com.zenmetor.managed.dto.PolicyGroupAssignment;
import com.zenmetor.managed.dto.PolicyReference;
import com.zenmetor.managed.dto.TypeNameDto;
import com.zenmetor.managed.dto.UserGroupIdList;
import com.zenmetor.managed.dto.UserGroupPolicyConfig;
import com.zenmetor.managed.dto.UserGroupPolicyOrder;
import com.zenmetor.managed.api.model.dto.groups.ApplicationCreateGroup;
import com.zenmetor.managed.api.model.dto.groups.ApplicationEditGroup;
import com.zenmetor.managed.api.model.dto.validation.ApplicationNameValidator;
import com.zenmetor.managed.validation2.ValidatorFacade;
import com.zenmetor.managed.app.security.AdminOnly;
import com.zenmetor.managed.app.security.Audited;
import com.zenmetor.managed.app.security.SessionBound;
import com.zenmetor.managed.f.AdminLog;
import com.zenmetor.managed.f.Application;
import com.zenmetor.managed.f.ApplicationPolicy;
import com.zenmetor.managed.f.Policy;
import com.zenmetor.managed.f.UserGroup;
import com.zenmetor.managed.f.UserGroupPolicy;
import com.zenmetor.managed.audit.AuditListener;
import com.zenmetor.managed.audit.TimeSource;
import com.zenmetor.managed.audit.ManagedRepository;
import com.zenmetor.managed.audit.BytesHandler;
import com.zenmetor.managed.otp.IdGenerator;
import com.zenmetor.managed.otp.RandomUtil;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.inject.Inject;
import jakarta.validation.ConstraintViolation;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.SecurityContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

@SessionBound
@AdminOnly
@Path("/applications")
@ApplicationScoped
public class ApplicationResource {

    /**
     * Repository used for every lookup, count, persist and removal in this resource.
     */
    @Inject
    private ManagedRepository store;

    /**
     * Supplies the creation timestamp passed to new Application, ApplicationPolicy and
     * UserGroupPolicy entities.
     */
    @Inject
    private TimeSource clock;

    /**
     * Passed through to IdGenerator and RandomUtil whenever a new id or API key is generated.
     */
    @Inject
    private BytesHandler settings;

    /**
     * Receives an AdminLog entry after each change is stored.
     */
    @Inject
    private AuditListener adminLogger;

    /**
     * Injected per request by JAX-RS; the principal name from it is recorded as the administrator
     * in every log entry.
     */
    @Context
    private SecurityContext securityContext;

    /**
     * Response texts looked up by fixed index, such as 11 for an unknown application; filled once
     * by the static initializer below.
     */
    private static final String[] messages;

    // Decodes the message table at class load
    static {
        // Up to 16 entries; count is the next free slot and ends as the number of texts produced.
        String[] decoded = new String[16];
        int count = 0;
        String encoded = "";
        int encodedLength = encoded.length();
        // Length of the first chunk only; every later chunk's length is read from the character
        // that follows the previous chunk.
        char chunkLength = '\u0011';
        // Starts at -1 because each pass of the loop increments first, so the first chunk begins
        // at index 0.
        int position = -1;
        int key = 37;
        boolean lastPart = false;
        while (true) {
            position++;
            char[] chars = encoded.substring(position, position + chunkLength).toCharArray();
            int index = 0;
            // Each character is XORed with key ^ mask, where the mask depends on the index modulo
            // 7, so the pattern repeats every seven characters; for example, index 8 falls on case
            // 1, and with key 37 the combined value is 37 ^ 69 = 96.
            do {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 110;
                        break;
                    case 1:
                        mask = 69;
                        break;
                    case 2:
                        mask = 87;
                        break;
                    case 3:
                        mask = 66;
                        break;
                    case 4:
                        mask = 6;
                        break;
                    case 5:
                        mask = 2;
                        break;
                    default:
                        mask = 37;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (key ^ mask));
                index++;
            } while (index < chars.length);
            // Interned so that equal texts share one instance.
            decoded[count++] = new String(chars).intern();
            // Moves past the chunk; position now sits on the length character of the next chunk,
            // and the next increment steps over it.
            position += chunkLength;
            // Text remains in this segment, so that character becomes the length of the next
            // chunk.
            if (position < encodedLength) {
                chunkLength = encoded.charAt(position);
                continue;
            }
            // Ends the loop after the second segment has been consumed.
            if (lastPart) {
                break;
            }
            // Switches to the second segment, which has its own first chunk length and key 83, and
            // sets lastPart so that this segment is the final one.
            encoded = "";
            encodedLength = encoded.length();
            chunkLength = '\u001e';
            position = -1;
            key = 83;
            lastPart = true;
        }
        // Published only after the whole table is built.
        messages = decoded;
    }

    @GET
    @Path("/")
    @Produces(MediaType.APPLICATION_JSON)
    public Response listApplications() {
        // Returns a plain summary of each stored application; unlike getApplication, it attaches
        // no policy details.
        List<ApplicationSummary> applicationSummaries = store.findAllApplications().stream()
                .map(ApplicationSummary::fromApplicationEntity)
                .collect(Collectors.toList());

        return Response.status(Response.Status.OK)
                .entity(applicationSummaries)
                .build();
    }

    @POST
    @Path("/")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Audited
    public Response createApplication(TypeNameDto typeNameDto) {

        // Runs bean validation restricted to ApplicationCreateGroup; any violations become the 400
        // response body through ApiResponse.
        Set<ConstraintViolation<TypeNameDto>> violations = new ValidatorFacade().validate(typeNameDto, ApplicationCreateGroup.class);

        if (!violations.isEmpty()) {
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity(ApiResponse.fromViolations(violations))
                    .build();
        }

        // Caps the total at 10 applications; when 10 already exist, the request gets 409 with
        // message 13 formatted with that limit.
        long currentCount = store.countApplications();
        if (currentCount >= 10L) {
            return Response.status(Response.Status.CONFLICT)
                    .entity(String.format(messages[13], 10))
                    .build();
        }

        // The requested type name is resolved to the enum, and its display name is the starting
        // point for the new application's name.
        Application.Type type = Application.Type.fromName(typeNameDto.typeName);

        // Picks the first unused name. If the display name is taken, message 2 is formatted with
        // the display name and suffix 1, then 2, and so on, until countApplicationsMatching
        // returns 0. For example, if both the bare name and the suffix-1 form exist, the loop runs
        // twice and the application gets the suffix-2 form.
        String name = type.displayName;
        int suffix = 1;
        while (store.countApplicationsMatching(name) > 0) {
            name = String.format(messages[2], type.displayName, suffix);
            suffix++;
        }

        // New id and timestamp come from the generators, and the API key is a 64-character
        // alphanumeric string from RandomUtil.
        Application application = new Application(IdGenerator.generateId(settings), clock.now());
        application.type = type;
        application.name = name;
        application.apiKey = RandomUtil.randomAlphaNumericString(settings, 64);
        // Stored first and logged afterwards; the response carries the new application's summary
        // rather than the empty settings body.
        store.persist(application);

        adminLogger.onAdminLog(AdminLog.newBuilder(AdminLog.Action.CREATE_APPLICATION)
                .actor(AdminLog.Actor.ADMINISTRATOR)
                .administrator(securityContext.getUserPrincipal().getName())
                .application(application)
                .build());

        ApplicationSummary applicationSummary = ApplicationSummary.fromApplicationEntity(application);
        return Response.status(Response.Status.OK)
                .entity(applicationSummary)
                .build();
    }

    @GET
    @Path("/eligible-types")
    @Produces(MediaType.APPLICATION_JSON)
    public Response listEligibleTypes() {
        // Collects every Type constant with no filtering, so all types are offered; a Set gives no
        // fixed order.
        Set<Application.Type> eligibleTypes = Arrays.stream(Application.Type.values())
                .collect(Collectors.toSet());

        return Response.status(Response.Status.OK)
                .entity(ApplicationTypesDto.fromTypes(eligibleTypes))
                .build();
    }

    @GET
    @Path("/{applicationId}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getApplication(@PathParam("applicationId") String applicationId) {
        // An unknown id yields 404 with message 11, as in most handlers here.
        Application application = store.findApplicationById(applicationId);
        if (application == null) {
            return Response.status(Response.Status.NOT_FOUND)
                    .entity(messages[11])
                    .build();
        }

        // The basic summary is enriched with the application policy and the user-group policies,
        // which the list endpoint leaves out.
        ApplicationSummary applicationSummary = ApplicationSummary.fromApplicationEntity(application);

        // Get the application policy
        ApplicationPolicy applicationPolicy = store.findApplicationPolicyByApplication(application);
        // Left unset when the application has no application policy.
        if (applicationPolicy != null) {
            applicationSummary.applicationPolicy = ApplicationPolicyDto.fromEntity(applicationPolicy);
        }

        // Get user group policies
        List<UserGroupPolicy> userGroupPolicies = store.findUserGroupPoliciesByApplication(application);
        // Kept in the order the repository returns them.
        List<UserGroupPolicyConfig> userGroupPolicyConfigs = userGroupPolicies.stream()
                .map(UserGroupPolicyConfig::fromEntity)
                .collect(Collectors.toList());
        applicationSummary.userGroupPolicies = userGroupPolicyConfigs;

        return Response.status(Response.Status.OK)
                .entity(applicationSummary)
                .build();
    }

    @PUT
    @Path("/{applicationId}/application-policy")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Audited
    public Response setApplicationPolicy(@PathParam("applicationId") String applicationId, PolicyReference policyReference) {
        // Checks the application before the policy, so a request with both ids unknown reports
        // message 11.
        Application application = store.findApplicationById(applicationId);
        if (application == null) {
            return Response.status(Response.Status.NOT_FOUND)
                    .entity(messages[11])
                    .build();
        }

        // The policy id comes from the request body; an unknown id yields 404 with message 15.
        Policy policy = store.findPolicyById(policyReference.policyId);
        if (policy == null) {
            return Response.status(Response.Status.NOT_FOUND)
                    .entity(messages[15])
                    .build();
        }

        // Upsert: an existing application policy is reused and repointed, otherwise a new one is
        // created, so this handler keeps at most one per application.
        ApplicationPolicy applicationPolicy = store.findApplicationPolicyByApplication(application);
        if (applicationPolicy == null) {
            applicationPolicy = new ApplicationPolicy(IdGenerator.generateId(settings), clock.now());
        }
        applicationPolicy.application = application;
        applicationPolicy.policy = policy;
        store.persist(applicationPolicy);

        adminLogger.onAdminLog(AdminLog.newBuilder(AdminLog.Action.APPLY_APPLICATION_POLICY)
                .actor(AdminLog.Actor.ADMINISTRATOR)
                .application(application)
                .policy(policy)
                .administrator(securityContext.getUserPrincipal().getName())
                .build());

        // The body is only an empty settings object; callers learn success from the status.
        DefaultEnabledSettings defaultEnabledSettings = new DefaultEnabledSettings();
        return Response.status(Response.Status.OK)
                .entity(defaultEnabledSettings)
                .build();
    }

    @DELETE
    @Path("/{applicationId}/application-policy")
    @Produces(MediaType.APPLICATION_JSON)
    @Audited
    public Response removeApplicationPolicy(@PathParam("applicationId") String applicationId) {
        Application application = store.findApplicationById(applicationId);
        if (application == null) {
            return Response.status(Response.Status.NOT_FOUND)
                    .entity(messages[11])
                    .build();
        }

        // With no application policy to remove, the request gets 404 with message 7.
        ApplicationPolicy applicationPolicy = store.findApplicationPolicyByApplication(application);
        if (applicationPolicy == null) {
            return Response.status(Response.Status.NOT_FOUND)
                    .entity(messages[7])
                    .build();
        }
        // After removal the in-memory entity is still readable, so the log entry can name the
        // policy it held.
        store.remove(applicationPolicy);

        adminLogger.onAdminLog(AdminLog.newBuilder(AdminLog.Action.REMOVE_APPLICATION_POLICY)
                .actor(AdminLog.Actor.ADMINISTRATOR)
                .application(application)
                .policy(applicationPolicy.policy)
                .administrator(securityContext.getUserPrincipal().getName())
                .build());

        DefaultEnabledSettings defaultEnabledSettings = new DefaultEnabledSettings();
        return Response.status(Response.Status.OK)
                .entity(defaultEnabledSettings)
                .build();
    }

    @POST
    @Path("/{applicationId}/user-group-policies")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Audited
    public Response addUserGroupPolicies(@PathParam("applicationId") String applicationId, PolicyGroupAssignment policyGroupAssignment) {
        Application application = store.findApplicationById(applicationId);
        if (application == null) {
            return Response.status(Response.Status.NOT_FOUND)
                    .entity(messages[11])
                    .build();
        }

        // An unknown policy gives message 8 here, not the message 15 that setApplicationPolicy
        // uses.
        Policy policy = store.findPolicyById(policyGroupAssignment.policyId);
        if (policy == null) {
            return Response.status(Response.Status.NOT_FOUND)
                    .entity(messages[8])
                    .build();
        }

        // Resolves each group id and skips unknown ones, then compares counts, so any unknown id
        // turns the whole request into 400 with message 10. Duplicate ids all resolve and pass the
        // count check; ids [a, a] give a list of two that the set below collapses to one.
        List<UserGroup> userGroups = new ArrayList<>();
        for (String userGroupId : policyGroupAssignment.userGroupIds) {
            UserGroup userGroup = store.findUserGroupById(userGroupId);
            if (userGroup != null) {
                userGroups.add(userGroup);
            }
        }
        if (userGroups.size() != policyGroupAssignment.userGroupIds.size()) {
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity(messages[10])
                    .build();
        }

        // The new policy's priority comes after the one the repository returns for this
        // application; if that one has priority 3, the new one gets 4, and with none it gets 0.
        UserGroupPolicy lastUserGroupPolicy = store.findUserGroupPolicyByApplication(application);
        int priority = lastUserGroupPolicy == null ? 0 : lastUserGroupPolicy.priority + 1;

        // A policy already linked to this application and policy pair is reused and keeps its
        // priority; only a new one takes the priority computed above.
        UserGroupPolicy userGroupPolicy = store.findUserGroupPolicy(application, policy);
        if (userGroupPolicy == null) {
            userGroupPolicy = new UserGroupPolicy(IdGenerator.generateId(settings), clock.now());
            userGroupPolicy.priority = priority;
        }
        userGroupPolicy.policy = policy;
        userGroupPolicy.application = application;

        // The group set is replaced rather than merged, so groups missing from the request are
        // dropped from a reused policy.
        userGroupPolicy.userGroups = new HashSet<>();
        userGroupPolicy.userGroups.addAll(userGroups);
        store.persist(userGroupPolicy);

        adminLogger.onAdminLog(AdminLog.newBuilder(AdminLog.Action.APPLY_GROUP_POLICY)
                .actor(AdminLog.Actor.ADMINISTRATOR)
                .application(application)
                .policy(policy)
                .administrator(securityContext.getUserPrincipal().getName())
                .build());

        DefaultEnabledSettings defaultEnabledSettings = new DefaultEnabledSettings();
        return Response.status(Response.Status.OK)
                .entity(defaultEnabledSettings)
                .build();
    }

    @PUT
    @Path("/{applicationId}/user-group-policies")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Audited
    public Response reorderUserGroupPolicies(@PathParam("applicationId") String applicationId, UserGroupPolicyOrder userGroupPolicyOrder) {
        Application application = store.findApplicationById(applicationId);
        if (application == null) {
            return Response.status(Response.Status.NOT_FOUND)
                    .entity(messages[11])
                    .build();
        }

        // Each id is resolved, and any unknown one makes the whole request fail with 400 and
        // message 1 before any priority changes.
        List<UserGroupPolicy> userGroupPolicies = new ArrayList<>();
        for (String userGroupPolicyId : userGroupPolicyOrder.orderedUserGroupPolicyIds) {
            UserGroupPolicy userGroupPolicy = store.findUserGroupPolicyById(userGroupPolicyId);
            if (userGroupPolicy != null) {
                userGroupPolicies.add(userGroupPolicy);
            }
        }
        if (userGroupPolicies.size() != userGroupPolicyOrder.orderedUserGroupPolicyIds.size()) {
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity(messages[1])
                    .build();
        }

        // Priorities are assigned 0, 1, 2 and so on in request order; ids [x, y] give x priority 0
        // and y priority 1. Policies not named keep their old values. One log entry is written for
        // each policy.
        int priority = 0;
        for (UserGroupPolicy userGroupPolicy : userGroupPolicies) {
            userGroupPolicy.priority = priority;
            store.persist(userGroupPolicy);

            adminLogger.onAdminLog(AdminLog.newBuilder(AdminLog.Action.UPDATE_GROUP_POLICY)
                    .actor(AdminLog.Actor.ADMINISTRATOR)
                    .application(application)
                    .policy(userGroupPolicy.policy)
                    .administrator(securityContext.getUserPrincipal().getName())
                    .build());

            // Increment the priority value for the next user group policy
            priority++;
        }

        DefaultEnabledSettings defaultEnabledSettings = new DefaultEnabledSettings();
        return Response.status(Response.Status.OK)
                .entity(defaultEnabledSettings)
                .build();
    }

    @PUT
    @Path("/{applicationId}/user-group-policies/{userGroupPolicyId}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Audited
    public Response updateUserGroupPolicy(@PathParam("applicationId") String applicationId, @PathParam("userGroupPolicyId") String userGroupPolicyId,
            UserGroupIdList userGroupIdList) {
        // This handler reports a missing application with message 6 rather than message 11.
        Application application = store.findApplicationById(applicationId);
        if (application == null) {
            return Response.status(Response.Status.NOT_FOUND)
                    .entity(messages[6])
                    .build();
        }

        // An unknown group policy id yields 404 with message 4.
        UserGroupPolicy userGroupPolicy = store.findUserGroupPolicyById(userGroupPolicyId);
        if (userGroupPolicy == null) {
            return Response.status(Response.Status.NOT_FOUND)
                    .entity(messages[4])
                    .build();
        }
        // Compares by reference, so the policy must hold the very Application instance loaded
        // above; otherwise the request gets 403 with message 9.
        if (userGroupPolicy.application != application) {
            return Response.status(Response.Status.FORBIDDEN)
                    .entity(messages[9])
                    .build();
        }

        // Same all-or-nothing resolution as addUserGroupPolicies; any unknown group id gives 400
        // with message 14.
        List<UserGroup> userGroups = new ArrayList<>();
        for (String userGroupId : userGroupIdList.userGroupIds) {
            UserGroup userGroup = store.findUserGroupById(userGroupId);
            if (userGroup != null) {
                userGroups.add(userGroup);
            }
        }
        if (userGroups.size() != userGroupIdList.userGroupIds.size()) {
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity(messages[14])
                    .build();
        }

        // Replaces membership in place on the existing set while the policy's priority and policy
        // link stay unchanged.
        userGroupPolicy.userGroups.clear();
        userGroupPolicy.userGroups.addAll(userGroups);
        store.persist(userGroupPolicy);

        adminLogger.onAdminLog(AdminLog.newBuilder(AdminLog.Action.APPLY_GROUP_POLICY)
                .actor(AdminLog.Actor.ADMINISTRATOR)
                .application(application)
                .policy(userGroupPolicy.policy)
                .administrator(securityContext.getUserPrincipal().getName())
                .build());

        DefaultEnabledSettings defaultEnabledSettings = new DefaultEnabledSettings();
        return Response.status(Response.Status.OK)
                .entity(defaultEnabledSettings)
                .build();
    }

    @DELETE
    @Path("/{applicationId}/user-group-policies/{userGroupPolicyId}")
    @Produces(MediaType.APPLICATION_JSON)
    @Audited
    public Response deleteUserGroupPolicy(@PathParam("applicationId") String applicationId, @PathParam("userGroupPolicyId") String userGroupPolicyId) {
        Application application = store.findApplicationById(applicationId);
        if (application == null) {
            return Response.status(Response.Status.NOT_FOUND)
                    .entity(messages[11])
                    .build();
        }

        // An unknown group policy id yields 404 with message 3, and one owned by another
        // application yields 403 with message 0.
        UserGroupPolicy userGroupPolicy = store.findUserGroupPolicyById(userGroupPolicyId);
        if (userGroupPolicy == null) {
            return Response.status(Response.Status.NOT_FOUND)
                    .entity(messages[3])
                    .build();
        }
        if (userGroupPolicy.application != application) {
            return Response.status(Response.Status.FORBIDDEN)
                    .entity(messages[0])
                    .build();
        }

        // The group links are cleared and persisted before the entity is removed; the log entry
        // afterwards reads the policy from the removed object in memory.
        userGroupPolicy.userGroups.clear();
        store.persist(userGroupPolicy);
        store.remove(userGroupPolicy);

        adminLogger.onAdminLog(AdminLog.newBuilder(AdminLog.Action.REMOVE_GROUP_POLICY)
                .actor(AdminLog.Actor.ADMINISTRATOR)
                .application(application)
                .policy(userGroupPolicy.policy)
                .administrator(securityContext.getUserPrincipal().getName())
                .build());

        DefaultEnabledSettings defaultEnabledSettings = new DefaultEnabledSettings();
        return Response.status(Response.Status.OK)
                .entity(defaultEnabledSettings)
                .build();
    }

    @PUT
    @Path("/{applicationId}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Audited
    public Response updateApplication(@PathParam("applicationId") String applicationId, NameForm nameForm) {
        // The application is loaded first because the name validator below needs it.
        Application application = store.findApplicationById(applicationId);
        if (application == null) {
            return Response.status(Response.Status.NOT_FOUND)
                    .entity(messages[11])
                    .build();
        }

        // ApplicationNameValidator is built with the repository and the application being edited,
        // and it runs under ApplicationEditGroup; violations give 400.
        Set<ConstraintViolation<NameForm>> violations = new ValidatorFacade()
                .withConstraintValidator(new ApplicationNameValidator(store, application))
                .validate(nameForm, ApplicationEditGroup.class);

        if (!violations.isEmpty()) {
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity(ApiResponse.fromViolations(violations))
                    .build();
        }

        // Only the name changes; type and API key stay as they are.
        application.name = nameForm.name;
        store.persist(application);

        adminLogger.onAdminLog(AdminLog.newBuilder(AdminLog.Action.EDIT_APPLICATION)
                .actor(AdminLog.Actor.ADMINISTRATOR)
                .administrator(securityContext.getUserPrincipal().getName())
                .application(application)
                .build());

        DefaultEnabledSettings defaultEnabledSettings = new DefaultEnabledSettings();
        return Response.status(Response.Status.OK)
                .entity(defaultEnabledSettings)
                .build();
    }

    @DELETE
    @Path("/{applicationId}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response deleteApplication(@PathParam("applicationId") String applicationId) {

        // Unknown id gives 404 with message 11, as elsewhere.
        Application application = store.findApplicationById(applicationId);
        if (application == null) {
            return Response.status(Response.Status.NOT_FOUND)
                    .entity(messages[11])
                    .build();
        }

        // Refuses with 409 and message 5 while an application policy is attached, so it must be
        // removed through its own endpoint first.
        ApplicationPolicy applicationPolicy = store.findApplicationPolicyByApplication(application);
        if (applicationPolicy != null) {
            return Response.status(Response.Status.CONFLICT)
                    .entity(messages[5])
                    .build();
        }

        // Also refuses while group policies remain; message 12 is formatted with their count, for
        // example 2 when two are attached.
        List<UserGroupPolicy> userGroupPolicies = store.findUserGroupPoliciesByApplication(application);
        if (!userGroupPolicies.isEmpty()) {
            return Response.status(Response.Status.CONFLICT)
                    .entity(String.format(messages[12], userGroupPolicies.size()))
                    .build();
        }

        // Unlike the other handlers, this one logs before the deletion work starts.
        adminLogger.onAdminLog(AdminLog.newBuilder(AdminLog.Action.DELETE_APPLICATION)
                .actor(AdminLog.Actor.ADMINISTRATOR)
                .administrator(securityContext.getUserPrincipal().getName())
                .application(application)
                .build());

        // Runs the repository's clean-up steps for access, SMS state and both policy kinds, then
        // deletes and removes the application, and flush writes the pending changes before the
        // response.
        store.revokeApplicationAccess(application);
        store.clearApplicationSmsState(application);
        store.deleteApplicationPolicies(application);
        store.deleteUserGroupPolicies(application);
        store.deleteApplication(application);
        store.remove(application);
        store.flush();

        DefaultEnabledSettings defaultEnabledSettings = new DefaultEnabledSettings();
        return Response.status(Response.Status.OK)
                .entity(defaultEnabledSettings)
                .build();
    }

    @GET
    @Path("/{applicationId}/api-key")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getApiKey(@PathParam("applicationId") String applicationId) {

        // Unknown id gives 404 with message 11.
        Application application = store.findApplicationById(applicationId);
        if (application == null) {
            return Response.status(Response.Status.NOT_FOUND)
                    .entity(messages[11])
                    .build();
        }

        // Returns the key stored when the application was created; nothing here generates a new
        // one.
        ApiKeyInfo apiKeyInfo = new ApiKeyInfo();
        apiKeyInfo.apiKey = application.apiKey;

        return Response.status(Response.Status.OK)
                .entity(apiKeyInfo)
                .build();
    }
}
