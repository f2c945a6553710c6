/*
 * Serves a JSON REST resource under /policies for listing, reading, creating, updating and
 * deleting authentication policies, and for editing the single organization policy. Each write
 * endpoint checks the request with a ValidatorFacade, using a validation group and a custom
 * validator chosen for that endpoint, copies the request onto a PolicySettings entity through
 * copySettings, and persists through the injected repository. It then sends an admin-log entry
 * naming the caller's principal. Successful writes answer 200 with a DefaultEnabledSettings body,
 * while error answers carry a string from the static messages table, which the static initializer
 * fills.
 */
package com.zenmetor.managed.api.users;

import com.zenmetor.managed.app.security.AdminOnly;
import com.zenmetor.managed.app.security.Audited;
import com.zenmetor.managed.app.security.SessionBound;
import com.zenmetor.managed.dto.ApiResponse;
import com.zenmetor.managed.dto.ApplicationPolicyDto;
import com.zenmetor.managed.dto.DefaultEnabledSettings;
import com.zenmetor.managed.dto.PolicyCreateDto;
import com.zenmetor.managed.dto.PolicySettingsDto;
import com.zenmetor.managed.dto.PolicyUpdateDto;
import com.zenmetor.managed.dto.PolicyValidationDto;
import com.zenmetor.managed.dto.PolicyView;
import com.zenmetor.managed.dto.UserGroupPolicyConfig;
import com.zenmetor.managed.api.model.dto.groups.OrganizationPolicyGroup;
import com.zenmetor.managed.api.model.dto.groups.PolicyCreateGroup;
import com.zenmetor.managed.api.model.dto.groups.PolicyUpdateGroup;
import com.zenmetor.managed.api.model.dto.validation.PolicyNameValidator;
import com.zenmetor.managed.validation2.TimeServiceValidator;
import com.zenmetor.managed.validation2.UniqueUsernameValidator2;
import com.zenmetor.managed.validation2.ValidatorFacade;
import com.zenmetor.managed.f.AdminLog;
import com.zenmetor.managed.f.AdminLog.Action;
import com.zenmetor.managed.f.AdminLog.Actor;
import com.zenmetor.managed.f.OrganizationPolicy;
import com.zenmetor.managed.f.Policy;
import com.zenmetor.managed.f.PolicySettings;
import com.zenmetor.managed.f.PolicySettings.GeoVelocity;
import com.zenmetor.managed.f.PolicySettings.GeoVelocityUnit;
import com.zenmetor.managed.f.PolicySettings.PolicyEffect;
import com.zenmetor.managed.audit.AuditListener;
import com.zenmetor.managed.audit.TimeSource;
import com.zenmetor.managed.audit.ManagedRepository;
import com.zenmetor.managed.audit.BytesHandler;
import com.zenmetor.managed.otp.IdGenerator;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.inject.Inject;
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
import jakarta.ws.rs.core.Response.Status;
import jakarta.ws.rs.core.SecurityContext;

import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

@SessionBound
@AdminOnly
@Path("/policies")
@ApplicationScoped
public class PolicyResource {

    /**
     * Repository behind every read and write here: policy lookups and counts, persist and remove,
     * and the global settings that supply the fallback time zone in copySettings.
     */
    @Inject
    private ManagedRepository policyService;

    /**
     * Receives one AdminLog entry after each successful create, edit or delete.
     */
    @Inject
    private AuditListener adminLogService;

    /**
     * Injected per request; its principal name is recorded as the administrator in each log entry.
     */
    @Context
    private SecurityContext securityContext;

    /**
     * Gives the creation time of new entities and is passed to the validators.
     */
    @Inject
    private TimeSource timeProvider;

    /**
     * Random source handed to IdGenerator.generateId for each new entity id.
     */
    @Inject
    private BytesHandler idSource;

    @GET
    @Path("/")
    @Produces(MediaType.APPLICATION_JSON)
    public Response listPolicies() {
        // Maps each stored policy to a view; an empty repository gives a 200 with an empty JSON
        // array.
        final List<PolicyView> views = policyService.findAllPolicies()
                .stream()
                .map(PolicyView::fromEntity)
                .collect(Collectors.toList());

        return Response.status(Status.OK)
                .entity(views)
                .build();
    }

    @GET
    @Path("/organization")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getOrganizationPolicy() {
        // There is one organization policy, read straight from the repository, so this endpoint
        // never returns 404.
        final OrganizationPolicy policy = policyService.getOrganizationPolicy();
        return Response.status(Status.OK)
                .entity(PolicyView.fromEntity(policy))
                .build();
    }

    @PUT
    @Path("/organization")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Audited
    public Response updateOrganizationPolicy(final PolicyValidationDto req) {
        // Validates against OrganizationPolicyGroup, with TimeServiceValidator added for the
        // time-policy fields; the raw Set is handed on unchanged to ApiResponse.fromViolations.
        final Set violations = new ValidatorFacade()
                .withConstraintValidator(new TimeServiceValidator(timeProvider))
                .validate(req, OrganizationPolicyGroup.class);

        if (!violations.isEmpty()) {
            return Response.status(Status.BAD_REQUEST)
                    .entity(ApiResponse.fromViolations(violations))
                    .build();
        }

        // Updates the existing organization policy in place rather than creating one, and persists
        // only its settings object.
        final OrganizationPolicy policy = policyService.getOrganizationPolicy();
        copySettings(policy.policySettings, req);
        policyService.persist(policy.policySettings);

        // Unlike the per-policy entries, this log entry carries no policy reference.
        adminLogService.onAdminLog(AdminLog.newBuilder(Action.EDIT_ORGANIZATION_POLICY)
                .actor(Actor.ADMINISTRATOR)
                .administrator(securityContext.getUserPrincipal().getName())
                .build());

        return Response.status(Status.OK)
                .entity(new DefaultEnabledSettings())
                .build();
    }

    @POST
    @Path("/")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Audited
    public Response createPolicy(final PolicyCreateDto req) {
        // The limit is checked before validation, so a full store answers 409 even for an invalid
        // request; with 10 policies stored, a new request fails and messages[3] is formatted with
        // the limit 10.
        if (policyService.countPolicies() >= 10L) {
            return Response.status(Status.CONFLICT)
                    .entity(String.format(messages[3], 10))
                    .build();
        }

        // Validation uses PolicyCreateGroup plus UniqueUsernameValidator2, which is given the
        // repository so it can compare against stored data.
        final Set violations = new ValidatorFacade()
                .withConstraintValidator(new UniqueUsernameValidator2(policyService, timeProvider))
                .validate(req, PolicyCreateGroup.class);

        if (!violations.isEmpty()) {
            return Response.status(Status.BAD_REQUEST)
                    .entity(ApiResponse.fromViolations(violations))
                    .build();
        }

        // Settings and policy each get their own generated id and a separate now() call, so their
        // creation times need not be equal.
        final PolicySettings settings = new PolicySettings(IdGenerator.generateId(idSource), timeProvider.now());
        copySettings(settings, req);

        final Policy policy = new Policy(IdGenerator.generateId(idSource), timeProvider.now());
        policy.policySettings = settings;
        // The name is stored trimmed, so " Default " is saved as "Default"; the description is
        // kept as sent.
        policy.name = req.name.trim();
        policy.description = req.description;

        // Settings are persisted before the policy that refers to them.
        policyService.persist(settings);
        policyService.persist(policy);

        adminLogService.onAdminLog(AdminLog.newBuilder(Action.CREATE_POLICY)
                .actor(Actor.ADMINISTRATOR)
                .policy(policy)
                .administrator(securityContext.getUserPrincipal().getName())
                .build());

        return Response.status(Status.OK)
                .entity(new DefaultEnabledSettings())
                .build();
    }

    @PUT
    @Path("/{policyId}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Audited
    public Response updatePolicy(@PathParam("policyId") final String policyId, final PolicyUpdateDto req) {
        // The value read here decides at each step below whether the update is validated, applied
        // and logged.
        final ApiResponse[] contextState = DelegatedAccessResource.getContextState();
        final Policy policy = policyService.findPolicyById(policyId);

        // An unknown id answers 404 before any validation runs.
        if (policy == null) {
            return Response.status(Status.NOT_FOUND)
                    .entity(messages[1])
                    .build();
        }

        // PolicyNameValidator receives the stored name before it is overwritten below.
        final Set violations = new ValidatorFacade()
                .withConstraintValidator(new PolicyNameValidator(policyService, timeProvider, policy.name))
                .validate(req, PolicyUpdateGroup.class);

        if (contextState == null) {
            if (!violations.isEmpty()) {
                return Response.status(Status.BAD_REQUEST)
                        .entity(ApiResponse.fromViolations(violations))
                        .build();
            }

            // Name, description and settings are all taken from the request; only the policy
            // entity is passed to persist.
            policy.name = req.name.trim();
            policy.description = req.description;
            copySettings(policy.policySettings, req);
            policyService.persist(policy);

            adminLogService.onAdminLog(AdminLog.newBuilder(Action.EDIT_POLICY)
                    .actor(Actor.ADMINISTRATOR)
                    .policy(policy)
                    .administrator(securityContext.getUserPrincipal().getName())
                    .build());
        }

        return Response.status(Status.OK)
                .entity(new DefaultEnabledSettings())
                .build();
    }

    @GET
    @Path("/{policyId}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getPolicy(@PathParam("policyId") final String policyId) {
        final ApiResponse[] contextState = DelegatedAccessResource.getContextState();
        final Policy policy = policyService.findPolicyById(policyId);
        Object appPolicies = policy;

        // On the null-context path a missing policy gives 404, and the application policies are
        // mapped to DTOs for the view.
        if (contextState == null) {
            if (policy == null) {
                return Response.status(Status.NOT_FOUND)
                        .entity(messages[0])
                        .build();
            }

            appPolicies = policyService.findApplicationPoliciesByPolicy(policy)
                .stream()
                .map(ApplicationPolicyDto::fromEntity)
                .collect(Collectors.toList());
        }

        // User-group assignments are listed for the view alongside the application policies.
        final List<UserGroupPolicyConfig> groupPolicies = policyService.findUserGroupPoliciesByPolicy(policy)
                .stream()
                .map(UserGroupPolicyConfig::fromEntity)
                .collect(Collectors.toList());

        // The view is built from the entity, then the two assignment lists are attached to it.
        final PolicyView view = PolicyView.fromEntity(policy);
        view.applicationPolicies = (List) appPolicies;
        view.userGroupPolicies = groupPolicies;
        return Response.status(Status.OK)
                .entity(view)
                .build();
    }

    @DELETE
    @Path("/{policyId}")
    @Produces(MediaType.APPLICATION_JSON)
    @Audited
    public Response deletePolicy(@PathParam("policyId") final String policyId) {
        final ApiResponse[] contextState = DelegatedAccessResource.getContextState();
        final Policy policy = policyService.findPolicyById(policyId);

        if (policy == null) {
            return Response.status(Status.NOT_FOUND)
                    .entity(messages[0])
                    .build();
        }

        // A policy still assigned to any application cannot be deleted and answers 409 with
        // messages[4].
        List<?> assignedPolicies = policyService.findApplicationPoliciesByPolicy(policy);

        if (contextState == null) {
            if (!assignedPolicies.isEmpty()) {
                return Response.status(Status.CONFLICT)
                        .entity(messages[4])
                        .build();
            }

            // The same variable is reused for user-group assignments, which are checked second and
            // answer 409 with messages[2].
            assignedPolicies = policyService.findUserGroupPoliciesByPolicy(policy);
        }

        if (contextState == null) {
            if (!assignedPolicies.isEmpty()) {
                return Response.status(Status.CONFLICT)
                        .entity(messages[2])
                        .build();
            }

            // The log entry is built and sent before the policy is removed.
            adminLogService.onAdminLog(AdminLog.newBuilder(Action.DELETE_POLICY)
                    .actor(Actor.ADMINISTRATOR)
                    .administrator(securityContext.getUserPrincipal().getName())
                    .policy(policy)
                    .build());

            policyService.remove(policy);
        }

        return Response.status(Status.OK)
                .entity(new DefaultEnabledSettings())
                .build();
    }

    /**
     * Copies every policy setting from the request DTO onto the entity, overwriting prior values.
     * It is shared by the organization, create and update paths, so a field added to
     * PolicySettingsDto must be added here to take effect. The delegated, geo and time sections
     * derive dependent values rather than copying them.
     */
    private void copySettings(final PolicySettings settings, final PolicySettingsDto req) {
        settings.softwareTokenEnabled = req.softwareTokenEnabled;
        settings.passcodeGridEnabled = req.passcodeGridEnabled;
        settings.passcodeGridChallengeTimeoutInSeconds = req.passcodeGridChallengeTimeoutInSeconds;
        settings.hardwareTokenEnabled = req.hardwareTokenEnabled;
        settings.bypassCodeEnabled = req.bypassCodeEnabled;
        settings.u2fTokenEnabled = req.u2fTokenEnabled;
        settings.smsOtpEnabled = req.smsOtpEnabled;
        settings.smsOtpTimeoutInSeconds = req.smsOtpTimeoutInSeconds;
        final ApiResponse[] contextState = DelegatedAccessResource.getContextState();
        settings.authenticationClientEnabled = req.authenticationClientEnabled;
        settings.authenticationClientTimeoutInSeconds = req.authenticationClientTimeoutInSeconds;
        settings.iframeLogoType = PolicySettings.IframeLogoType.fromString(req.iframeLogoType);
        settings.delegatedAccessEnabled = req.delegatedAccessEnabled;
        // On the null-context path each offline flag needs its parent enabled: with
        // delegatedAccessEnabled false and delegatedAccessOfflineEnabled true the stored offline
        // flag becomes false, and so do both token flags below. With both true and hardware false,
        // offline and software may be true but hardware stays false.
        settings.delegatedAccessOfflineEnabled = (contextState == null)
                ? req.delegatedAccessEnabled && req.delegatedAccessOfflineEnabled
                : req.delegatedAccessEnabled;
        // Reads the already-derived settings.delegatedAccessOfflineEnabled, so this line must stay
        // after the one above.
        settings.delegatedAccessOfflineSoftwareTokenEnabled = (contextState == null)
                ? settings.delegatedAccessOfflineEnabled && req.delegatedAccessOfflineSoftwareTokenEnabled
                : settings.delegatedAccessOfflineEnabled;
        settings.delegatedAccessOfflineHardwareTokenEnabled = (contextState == null)
                ? settings.delegatedAccessOfflineEnabled && req.delegatedAccessOfflineHardwareTokenEnabled
                : settings.delegatedAccessOfflineEnabled;
        settings.rememberedDevicesEnabled = req.rememberedDevicesEnabled;
        settings.rememberedDevicesDurationMinutes = req.rememberedDevicesDurationMinutes;
        settings.rememberedDevicesOfflineEnabled = req.rememberedDevicesOfflineEnabled;
        settings.offlineAuthenticationEnabled = req.offlineAuthenticationEnabled;
        settings.offlineSoftwareTokenEnabled = req.offlineSoftwareTokenEnabled;
        settings.offlinePasscodeGridEnabled = req.offlinePasscodeGridEnabled;
        settings.offlineBypassCodeEnabled = req.offlineBypassCodeEnabled;
        settings.offlineBypassCodeTotal = req.offlineBypassCodeTotal;
        settings.offlineU2FTokenEnabled = req.offlineU2FTokenEnabled;
        settings.offlineHardwareTokenEnabled = req.offlineHardwareTokenEnabled;
        settings.offlineDaysLimit = req.offlineDaysLimit;
        settings.offlineSuccessfulAuthenticationLimit = req.offlineSuccessfulAuthenticationLimit;
        settings.offlineInvalidAuthenticationLimit = req.offlineInvalidAuthenticationLimit;
        // On this path the list must not be null, since isEmpty is called on it; ["en","fr"] is
        // stored as "en,fr", and an empty list stores the default locales joined the same way.
        if (contextState == null) {
            settings.iframeLocaleLanguageTags = !req.iframeLocaleLanguageTags.isEmpty()
                    ? String.join(",", req.iframeLocaleLanguageTags)
                    : PolicySettings.DEFAULT_IFRAME_LOCALES.stream().map(Locale::toLanguageTag)
                            .collect(Collectors.joining(","));
        } else {
            settings.iframeLocaleLanguageTags = (String) (Object) req.iframeLocaleLanguageTags;
        }
        settings.emailOtpEnabled = req.emailOtpEnabled;
        settings.emailOtpTimeoutInSeconds = req.emailOtpTimeoutInSeconds;

        settings.geoLocationEnabled = req.geoLocationEnabled;
        // On the null-context path, disabling geolocation clears the statement and resets both
        // effects to DENY, so stale rules from an earlier enable are not kept.
        if (contextState == null) {
            if (settings.geoLocationEnabled) {
                settings.geoLocationStatement = req.geoLocationStatement;
                settings.geoLocationNoStatementMatchEffect = PolicyEffect.fromString(req.geoLocationNoStatementMatchEffect);
                settings.geoLocationUnknownEffect = PolicyEffect.fromString(req.geoLocationUnknownEffect);
            } else {
                settings.geoLocationStatement = null;
                settings.geoLocationNoStatementMatchEffect = PolicyEffect.DENY;
                settings.geoLocationUnknownEffect = PolicyEffect.DENY;
            }
        } else {
            settings.geoLocationUnknownEffect = PolicyEffect.DENY;
        }

        settings.geoVelocityEnabled = req.geoVelocityEnabled;
        // When geo-velocity is disabled on the null-context path, the stored values reset to 500
        // MPH with DENY for both effects, whatever the request held.
        if (contextState == null) {
            if (settings.geoVelocityEnabled) {
                settings.geoVelocityMaxVelocity = GeoVelocity.fromValue(req.geoVelocityMaxVelocity);
                settings.geoVelocityMaxVelocityUnit = GeoVelocityUnit.fromString(req.geoVelocityMaxVelocityUnit);
                settings.geoVelocityMaxVelocityEffect = PolicyEffect.fromString(req.geoVelocityMaxVelocityEffect);
                settings.geoVelocityUnknownEffect = PolicyEffect.fromString(req.geoVelocityUnknownEffect);
            } else {
                settings.geoVelocityMaxVelocity = GeoVelocity.VELOCITY_500;
                settings.geoVelocityMaxVelocityUnit = GeoVelocityUnit.MPH;
                settings.geoVelocityMaxVelocityEffect = PolicyEffect.DENY;
                settings.geoVelocityUnknownEffect = PolicyEffect.DENY;
            }
        } else {
            settings.geoVelocityUnknownEffect = PolicyEffect.DENY;
        }

        settings.timePolicyEnabled = req.timePolicyEnabled;
        if (contextState == null) {
            if (settings.timePolicyEnabled) {
                settings.timePolicyTimeZone = req.timePolicyTimeZone;
                settings.timePolicyStatement = req.timePolicyStatement;
                // This effect is parsed with PolicyEffect.valueOf, while the other effects in this
                // method use fromString.
                settings.timePolicyNoStatementMatchEffect = PolicyEffect.valueOf(req.timePolicyNoStatementMatchEffect);
            } else {
                // A disabled time policy takes its time zone from the global settings and resets
                // its statement and effect.
                settings.timePolicyTimeZone = policyService.getSettings().timeZone;
                settings.timePolicyStatement = null;
                settings.timePolicyNoStatementMatchEffect = PolicyEffect.DENY;
            }
        } else {
            settings.timePolicyNoStatementMatchEffect = PolicyEffect.DENY;
        }

        // The order list is copied as sent, with no check here.
        settings.authenticationMethodsOrder = req.authenticationMethodsOrder;
    }
    /**
     * Holds five strings that the endpoints pick by index: 0 and 1 for a missing policy, 2 and 4
     * for deletes blocked by assignments, and 3 as a format string given the policy limit.
     */
    private static final String[] messages;
    static {
        // Decodes the packed message table: two packed strings, each a run of chunks
        // (the first 21 or 37 chars long, every later one prefixed by its length),
        // XOR-ed with a per-string key and a seven-value cycle.
        final String[] decoded = new String[5];
        // Counts the decoded strings and is the next write index into decoded.
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        int chunkLength = 21;
        // Starts at -1 because the loop increments it first, so the first chunk starts at 0 and
        // each later chunk starts just after its length character.
        int offset = -1;
        int packedKey = 116;
        boolean lastPacked = false;
        while (true) {
            offset++;
            final char[] chars = packed.substring(offset, offset + chunkLength).toCharArray();
            int index = 0;
            do {
                final int cycleKey;
                switch (index % 7) {
                    case 0:
                        cycleKey = 118;
                        break;
                    case 1:
                        cycleKey = 90;
                        break;
                    case 2:
                        cycleKey = 91;
                        break;
                    case 3:
                        cycleKey = 23;
                        break;
                    case 4:
                        cycleKey = 123;
                        break;
                    case 5:
                        cycleKey = 7;
                        break;
                    default:
                        cycleKey = 91;
                        break;
                }
                // Each character is XOR-ed with the per-string key combined with the cycle value
                // for its position.
                chars[index] = (char) (chars[index] ^ (packedKey ^ cycleKey));
                index++;
            } while (index < chars.length);
            // Stores the decoded chunk and advances the write index.
            decoded[count++] = new String(chars).intern();
            // If more packed text remains, the character at the new offset is the next chunk
            // length, and the increment at the loop top skips over it.
            if ((offset += chunkLength) < packedLength) {
                chunkLength = packed.charAt(offset);
                continue;
            }
            // Ends after the second packed string has been used up.
            if (lastPacked) {
                break;
            }
            // Switches to the second packed string with its own first-chunk length and key, and
            // marks it as the last.
            packed = "";
            packedLength = packed.length();
            chunkLength = 37;
            offset = -1;
            packedKey = 104;
            lastPacked = true;
        }
        // The array is assigned once here, so messages is complete before any endpoint reads it.
        messages = decoded;
    }
}
