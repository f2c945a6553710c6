/*
 * Exposes a JAX-RS resource under /applications. Through it an authenticated application principal
 * reads its own application data, sends one-time passcodes, creates grid challenges and
 * authentication sessions, and runs a two-step login transaction. Most endpoints first load the
 * application and pass it to isApplicationAuthorized, answering 404 when the caller's principal
 * does not own it, and then resolve the user by id or canonical username. createTransaction
 * persists a LoginTCTransaction, may pre-approve it through a remembered device, and returns a
 * signed request token. deleteTransaction later consumes an approved transaction and returns
 * offline-authentication material such as bypass codes, token seeds and a new remembered device
 * session. Helper services are built per call with with(...) from the injected repository, clock,
 * random source, audit listener and geo lookup, and response messages come from the MESSAGES table
 * filled by the static initializer.
 */
package com.zenmetor.managed.iframe;

import com.zenmetor.managed.audit.Authenticator2;
import com.zenmetor.managed.audit.AuditListener;
import com.zenmetor.managed.audit.TimeSource;
import com.zenmetor.managed.audit.ManagedRepository;
import com.zenmetor.managed.audit.SmtpSessionFactory;
import com.zenmetor.managed.audit.ConfigSource;
import com.zenmetor.managed.audit.EntityLookup;
import com.zenmetor.managed.audit.KeyPairData;
import com.zenmetor.managed.audit.BytesHandler;
import com.zenmetor.managed.audit.RequestStatus;
import com.zenmetor.managed.audit.StateCodec;
import com.zenmetor.managed.f.Application;
import com.zenmetor.managed.f.HardwareToken;
import com.zenmetor.managed.f.LoginTCTransaction;
import com.zenmetor.managed.f.OfflineBypassCode;
import com.zenmetor.managed.f.PolicySettings;
import com.zenmetor.managed.f.RememberedDeviceSession;
import com.zenmetor.managed.f.User;
import com.zenmetor.managed.f.UserLog;
import com.zenmetor.managed.otp.DelegationManager;
import com.zenmetor.managed.otp.BypassCodes;
import com.zenmetor.managed.otp.GeoPolicyEvaluator;
import com.zenmetor.managed.otp.IdGenerator;
import com.zenmetor.managed.otp.PolicyResolver;
import com.zenmetor.managed.policy.TimePolicyEvaluator;
import com.zenmetor.managed.approval.ApprovalService;
import com.zenmetor.managed.approval.ChallengeFailure;
import com.zenmetor.managed.approval.ChallengeSuccess;
import com.zenmetor.managed.approval.ErrorOutcome;
import com.zenmetor.managed.approval.FailureResult;
import com.zenmetor.managed.approval.OtpSender;
import com.zenmetor.managed.approval.PasscodeGridChallengeGenerator;
import com.zenmetor.managed.approval.SessionOutcome;
import com.zenmetor.managed.approval.LocaleResolver;
import com.zenmetor.managed.api.payload.ApplicationSummary;
import com.zenmetor.managed.api.payload.AuthenticationRequest2;
import com.zenmetor.managed.api.payload.ChallengeRequest;
import com.zenmetor.managed.api.payload.OfflinePolicies;
import com.zenmetor.managed.api.payload.PermissionData;
import com.zenmetor.managed.api.payload.PolicyAuthSettings;
import com.zenmetor.managed.api.payload.RememberedDeviceApproval;
import com.zenmetor.managed.api.payload.SessionResponse;
import com.zenmetor.managed.api.payload.SuccessResponse;
import com.zenmetor.managed.api.payload.TokenList;
import com.zenmetor.managed.api.payload.TokenLoginState;
import com.zenmetor.managed.api.payload.TokenStatus;
import com.zenmetor.managed.api.payload.TransactionInfoBuilder;
import com.zenmetor.managed.api.payload.UserDeliveryInfo;
import com.zenmetor.managed.api.payload.UserSettingsUpdate;
import com.zenmetor.managed.api.payload.UsernameRequest;
import com.zenmetor.managed.server.rest.config.ApiSecured;
import com.zenmetor.managed.server.rest.config.ApplicationPrincipal;
import com.zenmetor.managed.server.rest.config.Audited;
import com.zenmetor.managed.server.rest.config.LenientJsonBinding;
import com.zenmetor.managed.api.token.TransactionToken;
import com.zenmetor.managed.api.token.TransactionTokenCodec;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.inject.Inject;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.HeaderParam;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.SecurityContext;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;
import org.bouncycastle.crypto.generators.PKCS5S2ParametersGenerator;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * One application-scoped instance serves every request, so the injected fields are shared. None of
 * them is reassigned here, and request-specific data is read only through securityContext and
 * method parameters.
 */
@LenientJsonBinding
@ApiSecured
@Path("/applications")
@ApplicationScoped
public class ApplicationResource {
    /**
     * Repository for every entity read or written in this class; each helper service built per
     * call receives this same instance.
     */
    @Inject
    private ManagedRepository dataStore;
    /**
     * Source of the current Instant for expiries, transaction and bypass code timestamps, and the
     * date of the signed token.
     */
    @Inject
    private TimeSource clock;
    /**
     * Randomness for transaction, session and bypass code ids, for bypass code values and grid
     * challenges, and for the token codec.
     */
    @Inject
    private BytesHandler randomSource;
    /**
     * Handed only to OtpSender together with emailSender; sendOtp2 is its sole use.
     */
    @Inject
    private SmtpSessionFactory smsSender;
    @Inject
    private Authenticator2 emailSender;
    /**
     * Handed only to ApprovalService when createSession2 falls through to checking the supplied
     * credential.
     */
    @Inject
    private StateCodec sessionStore;
    /**
     * Receives UserLog entries for unknown users, remembered-device approvals and offline bypass
     * code changes.
     */
    @Inject
    private AuditListener auditLogger;
    /**
     * Supplies the private key with which createTransaction signs the transaction token.
     */
    @Inject
    private KeyPairData keyProvider;
    /**
     * Resolves IP addresses to locations for the geo and velocity policies and for the audit entry
     * of a remembered-device approval.
     */
    @Inject
    private EntityLookup geoLookup;
    /**
     * Configuration flags. Callers test containsKey and isEnabled separately, and
     * createTransaction also reads a header name from it with getValue.
     */
    @Inject
    private ConfigSource featureFlags;
    /**
     * Fully qualified because the imported ApprovalService from the approval package already takes
     * that simple name. It stores the pending approvals opened by createSession2 and read back by
     * getSession.
     */
    @Inject
    private com.zenmetor.managed.audit.ApprovalService pendingSessionStore;

    /**
     * Carries the caller's principal, which isApplicationAuthorized casts to ApplicationPrincipal
     * to read the owning application id.
     */
    @Context
    private SecurityContext securityContext;

    /**
     * Returns the application summary as JSON. When the Accept header equals the image type in
     * MESSAGES[6], ignoring case, it returns the organization logo as raw bytes instead. The
     * comparison is against the whole header, so an Accept listing several types falls through to
     * JSON.
     */
    @GET
    @Path("/{applicationId}")
    @Produces({ MediaType.APPLICATION_JSON, "application/vnd.logintc.v1+json", "image/png" })
    public Response getApplication(@PathParam("applicationId") final String applicationId, @HeaderParam("accept") final String contentType) {
        Application application = dataStore.findApplicationById(applicationId);

        if (!isApplicationAuthorized(application)) {
            return Response.status(Response.Status.NOT_FOUND).entity(MESSAGES[4]).build();
        }

        if (MESSAGES[6].equalsIgnoreCase(contentType)) {
            String logo = dataStore.getOrganizationSettings().logo;
            // Every occurrence of MESSAGES[5] is removed before decoding, since the basic Base64
            // decoder throws IllegalArgumentException on any character outside its alphabet.
            byte[] iconBytes = Base64.getDecoder().decode(logo.replace(MESSAGES[5], ""));

            return Response.status(Response.Status.OK).entity(iconBytes).type(MESSAGES[6]).build();
        }

        return Response.status(Response.Status.OK).entity(ApplicationSummary.fromApplicationEntity(application)).build();
    }

    /**
     * Serves the built-in icon for the application's type from the classpath. The Accept check
     * runs before the lookup, so a wrong header yields 406 even for an application that does not
     * exist.
     */
    @GET
    @Path("/{applicationId}/icon")
    @Produces("image/png")
    public Response getApplicationIcon(@PathParam("applicationId") final String applicationId, @HeaderParam("accept") final String contentType) {
        if (!MESSAGES[8].equalsIgnoreCase(contentType)) {
            return Response.status(Response.Status.NOT_ACCEPTABLE).build();
        }

        Application application = dataStore.findApplicationById(applicationId);

        if (!isApplicationAuthorized(application)) {
            return Response.status(Response.Status.NOT_FOUND).entity(MESSAGES[4]).build();
        }

        // Builds the classpath location from the MESSAGES[22] folder and the icon resource name of
        // the application's type.
        var iconPath = java.nio.file.Path.of(MESSAGES[22], application.type.iconResourceName).toString();
        byte[] iconBytes;

        // A missing resource gives a null stream, which requireNonNull turns into a
        // NullPointerException that the IOException handler does not catch. Read failures are
        // rethrown unchecked with MESSAGES[14].
        try (var iconStream = OrganizationResource.class.getClassLoader().getResourceAsStream(iconPath)) {
                iconBytes = Objects.requireNonNull(iconStream).readAllBytes();
        } catch (IOException e) {
            throw new RuntimeException(MESSAGES[14], e);
        }

        return Response.status(Response.Status.OK).entity(iconBytes).type(MESSAGES[6]).build();
    }

    /**
     * Resolves the effective PolicySettings for one user of the caller's application and returns
     * them as PolicyAuthSettings. The path segment is used only as a username, never as an id.
     */
    @GET
    @Path("/{applicationId}/{username}/policysettings")
    @Produces({ MediaType.APPLICATION_JSON, "application/vnd.logintc.v1+json" })
    public Response getPolicySettings2(@PathParam("applicationId") final String applicationId, @PathParam("username") final String username) {
        Application application = dataStore.findApplicationById(applicationId);

        if (!isApplicationAuthorized(application)) {
            return Response.status(Response.Status.NOT_FOUND).entity(MESSAGES[4]).build();
        }

        User user = LocaleResolver.with(dataStore).getUserByCanonicalUsername(username);

        // An unknown username is answered with 404 and MESSAGES[10], distinct from the
        // MESSAGES[16] used by the user-id endpoints.
        if (user == null) {
            return Response.status(Response.Status.NOT_FOUND).entity(MESSAGES[10]).build();
        }

        PolicySettings settings = PolicyResolver.with(dataStore).getPolicySettings(user, application);

        return Response.status(Response.Status.OK).entity(PolicyAuthSettings.fromPolicyEntity(settings)).build();
    }

    /**
     * Reports a feature as available only for the two names in MESSAGES[27] and MESSAGES[3]. Any
     * other name gets 404, and the success body is always a new, empty PermissionData.
     */
    @GET
    @Path("/{applicationId}/features/{feature}")
    @Produces({ MediaType.APPLICATION_JSON, "application/vnd.logintc.v1+json" })
    public Response getFeature(@PathParam("applicationId") final String applicationId,
                               @PathParam("feature") final String feature) {
        Application application = dataStore.findApplicationById(applicationId);

        if (!isApplicationAuthorized(application)) {
            return Response.status(Response.Status.NOT_FOUND).entity(MESSAGES[4]).build();
        }

        boolean matchesFirstFeature = MESSAGES[27].equals(feature);
        boolean matchesSecondFeature = MESSAGES[3].equals(feature);

        if (!matchesFirstFeature && !matchesSecondFeature) {
            return Response.status(Response.Status.NOT_FOUND).entity(MESSAGES[24]).build();
        }

        return Response.status(Response.Status.OK).entity(new PermissionData()).build();
    }

    /**
     * Answers 200 with a newly built TokenList; neither path parameter is read.
     */
    @GET
    @Path("/{applicationId}/users/{userId}/tokens")
    @Produces({ MediaType.APPLICATION_JSON, "application/vnd.logintc.v1+json" })
    public Response listUserTokens(@PathParam("applicationId") final String applicationId, @PathParam("userId") final String userId) {
        return Response.status(Response.Status.OK).entity(new TokenList()).build();
    }

    /**
     * Sends a one-time passcode through OtpSender. The user is looked up by path id first and by
     * the body's username second. An unknown user is audited under the canonicalized name and
     * answered 404.
     */
    @POST
    @Path("/{applicationId}/users/{userId}/otp")
    @Consumes({ MediaType.APPLICATION_JSON, "application/vnd.logintc.v1+json" })
    @Produces({ MediaType.APPLICATION_JSON, "application/vnd.logintc.v1+json" })
    @Audited
    public Response sendOtp2(@PathParam("applicationId") final String applicationId,
                             @PathParam("userId") final String userId,
                             final UserDeliveryInfo deliveryInfo) {
        Application application = dataStore.findApplicationById(applicationId);

        if (!isApplicationAuthorized(application)) {
            return Response.status(Response.Status.NOT_FOUND).entity(MESSAGES[4]).build();
        }

        User user = dataStore.findUserById(userId);

        if (user == null) {
            user = LocaleResolver.with(dataStore).getUserByCanonicalUsername(deliveryInfo.username);
        }

        if (user == null) {
            auditLogger.onUserLog(UserLog.newBuilder(UserLog.Action.UNKNOWN_USER)
                .username(LocaleResolver.with(dataStore).getCanonicalUsername(deliveryInfo.username))
                .application(application)
                .build());
            return Response.status(Response.Status.NOT_FOUND).entity(MESSAGES[16]).build();
        }

        var settings = dataStore.getSettings();
        // A locale tag in the request wins over the organization's userLanguageTag.
        // Locale.forLanguageTag does not throw on an ill-formed tag; it keeps only the part it can
        // parse.
        var language = deliveryInfo.localeTag != null
            ? Locale.forLanguageTag(deliveryInfo.localeTag)
            : Locale.forLanguageTag(settings.userLanguageTag);

        var result = OtpSender.with(dataStore, clock, smsSender, emailSender, randomSource, auditLogger, geoLookup)
            .sendOtp(application, user, deliveryInfo.ipAddress, deliveryInfo.otpType,
                deliveryInfo.deviceId, deliveryInfo.phoneLast4Digits,
                language);

        // FailureResult carries its own HTTP status and message, passed through unchanged; any
        // other result counts as success with 200.
        if (result instanceof FailureResult failureResult) {
            return Response.status(failureResult.status).entity(failureResult.message).build();
        }

        return Response.status(Response.Status.OK).entity(new SuccessResponse()).build();
    }

    /**
     * Generates a passcode grid challenge for the user and returns it with 201. User lookup falls
     * back from id to username as in sendOtp2, but an unknown user is not audited here.
     */
    @POST
    @Path("/{applicationId}/users/{userId}/challenge/grid")
    @Consumes({ MediaType.APPLICATION_JSON, "application/vnd.logintc.v1+json" })
    @Produces({ MediaType.APPLICATION_JSON, "application/vnd.logintc.v1+json" })
    public Response createGridChallenge(@PathParam("applicationId") final String applicationId,
                                        @PathParam("userId") final String userId,
                                        final UsernameRequest usernameRequest) {
        Application application = dataStore.findApplicationById(applicationId);

        if (!isApplicationAuthorized(application)) {
            return Response.status(Response.Status.NOT_FOUND).entity(MESSAGES[4]).build();
        }

        User user = dataStore.findUserById(userId);

        if (user == null) {
            user = LocaleResolver.with(dataStore).getUserByCanonicalUsername(usernameRequest.username);
        }

        if (user == null) {
            return Response.status(Response.Status.NOT_FOUND).entity(MESSAGES[16]).build();
        }

        var outcome = PasscodeGridChallengeGenerator.with(dataStore, clock, randomSource, auditLogger)
            .generateChallenge(application, user);

        if (outcome instanceof ChallengeFailure failure) {
            return Response.status(failure.status).entity(failure.message).build();
        }

        // Any outcome that is not a ChallengeFailure is cast to ChallengeSuccess; another outcome
        // type would throw ClassCastException.
        var success = (ChallengeSuccess) outcome;
        var response = new ChallengeRequest();
        response.challenge = success.challenge;

        return Response.status(Response.Status.CREATED).entity(response).build();
    }

    /**
     * Polls the state of a pending approval opened by createSession2. Both flag checks must pass,
     * or 404 with MESSAGES[23] is returned. The applicationId segment is not bound, so the session
     * id alone selects the record.
     */
    @GET
    @Path("/{applicationId}/sessions/{sessionId}")
    @Produces({ MediaType.APPLICATION_JSON, "application/vnd.logintc.v1+json" })
    public Response getSession(@PathParam("sessionId") final String sessionId) {
        if (!featureFlags.containsKey(MESSAGES[2])) {
            return Response.status(Response.Status.NOT_FOUND).entity(MESSAGES[23]).build();
        }

        if (!featureFlags.isEnabled(MESSAGES[21])) {
            return Response.status(Response.Status.NOT_FOUND).entity(MESSAGES[23]).build();
        }

        // The lookup returns an Optional; an absent entry gives 404 with MESSAGES[11], and a
        // present one is reported by the name() of its state.
        var sessionState = pendingSessionStore.findApproval(sessionId);

        if (sessionState.isPresent()) {
            return Response.status(Response.Status.OK).entity(new SessionResponse(sessionId, sessionState.get().name())).build();
        }

        return Response.status(Response.Status.NOT_FOUND).entity(MESSAGES[11]).build();
    }

    /**
     * Opens an authentication session. The request must name the user by id or username, else 400.
     * With the MESSAGES[21] flag present and enabled, and a policy that allows the authentication
     * client, a request carrying no OTP, bypass code or grid response stores a pending approval
     * and returns 201 with state PENDING. Otherwise ApprovalService verifies the supplied
     * credential.
     */
    @POST
    @Path("/{applicationId}/sessions")
    @Consumes({ MediaType.APPLICATION_JSON, "application/vnd.logintc.v1+json" })
    @Produces({ MediaType.APPLICATION_JSON, "application/vnd.logintc.v1+json" })
    public Response createSession2(@PathParam("applicationId") final String applicationId,
                                   final AuthenticationRequest2 sessionRequest) {
        Application application = dataStore.findApplicationById(applicationId);

        if (!isApplicationAuthorized(application)) {
            return Response.status(Response.Status.NOT_FOUND).entity(MESSAGES[4]).build();
        }

        if (sessionRequest.user == null || (sessionRequest.user.id == null && sessionRequest.user.username == null)) {
            return Response.status(Response.Status.BAD_REQUEST).entity(MESSAGES[20]).build();
        }

        // findUserById receives a null id when only a username was sent; the username fallback
        // then decides.
        User user = dataStore.findUserById(sessionRequest.user.id);

        if (user == null) {
            user = LocaleResolver.with(dataStore).getUserByCanonicalUsername(sessionRequest.user.username);
        }

        if (user == null) {
            auditLogger.onUserLog(UserLog.newBuilder(UserLog.Action.UNKNOWN_USER)
                .username(LocaleResolver.with(dataStore).getCanonicalUsername(sessionRequest.user.username))
                .application(application)
                .build());
            return Response.status(Response.Status.NOT_FOUND).entity(MESSAGES[16]).build();
        }

        var policy = PolicyResolver.with(dataStore).getPolicySettings(user, application);

        if (featureFlags.containsKey(MESSAGES[21])) {
            if (featureFlags.isEnabled(MESSAGES[21])) {
                // Without any credential in the request, a pending session is opened for the authentication client
                if (policy.authenticationClientEnabled && sessionRequest.otp == null && sessionRequest.bypassCode == null && sessionRequest.passcodeGridChallengeResponse == null) {
                    // The expiry is now plus the policy timeout. For example, now at epoch second
                    // 1000 with a 120-second timeout expires at 1120.
                    var expiresAt = clock.now().plusSeconds(policy.authenticationClientTimeoutInSeconds);
                    var sessionId = pendingSessionStore.requestApproval(application, user, expiresAt);
                    return Response.status(Response.Status.CREATED).entity(new SessionResponse(sessionId, RequestStatus.PENDING.name())).build();
                }
            }
        }

        var outcome = ApprovalService.with(dataStore, clock, sessionStore, auditLogger, geoLookup, randomSource).createSession(
                application,
                user,
                sessionRequest.ipAddress,
                sessionRequest.otp,
                sessionRequest.bypassCode,
                sessionRequest.passcodeGridChallengeResponse);

        // An ErrorOutcome carries its own status and message, passed through as the response.
        if (outcome instanceof ErrorOutcome errorOutcome) {
            return Response.status(errorOutcome.status).entity(errorOutcome.message).build();
        }

        // Non-error outcomes are cast to SessionOutcome, and its id and state form the 201 body.
        var sessionOutcome = (SessionOutcome) outcome;
        var response = new SessionResponse(sessionOutcome.sessionId, sessionOutcome.sessionState);

        return Response.status(Response.Status.CREATED).entity(response).build();
    }

    /**
     * First step of a login transaction. For a known user it persists a LoginTCTransaction, may
     * pre-approve it from a remembered device, moves stored token login times forward from the
     * client's values, and returns the id with a signed request token. For an unknown user it
     * audits the attempt and returns a body of the same shape built from table entries, storing
     * nothing.
     */
    @POST
    @Path("/{applicationId}/transactions")
    @Consumes({ MediaType.APPLICATION_JSON, "application/vnd.logintc.v1+json", "text/plain; charset=UTF-8" })
    @Produces({ MediaType.APPLICATION_JSON, "application/vnd.logintc.v1+json" })
    @Audited
    public Response createTransaction(@PathParam("applicationId") final String applicationId,
                                      @Context final HttpHeaders headers,
                                      @Context final HttpServletRequest request,
                                      final TokenLoginState loginState) {
        Application application = dataStore.findApplicationById(applicationId);

        if (!isApplicationAuthorized(application)) {
            // Uses MESSAGES[25] rather than the MESSAGES[4] the other endpoints return for a
            // foreign application.
            return Response.status(Response.Status.NOT_FOUND).entity(MESSAGES[25]).build();
        }

        User user = LocaleResolver.with(dataStore).getUserByCanonicalUsername(loginState.username);

        if (user == null) {
            auditLogger.onUserLog(UserLog.newBuilder(UserLog.Action.UNKNOWN_USER_IFRAME)
                .username(LocaleResolver.with(dataStore).getCanonicalUsername(loginState.username))
                .application(application)
                .build());
        } else {
            var response = new RememberedDeviceApproval();
            var now = clock.now();
            // The transaction id comes from randomSource; tsApproved is assigned only below, when
            // the remembered-device check succeeds.
            var tx = new LoginTCTransaction(IdGenerator.generateId(randomSource), now);
            tx.application = application;
            tx.user = user;
            tx.loginIdentifier = loginState.username;

            var policy = PolicyResolver.with(dataStore).getPolicySettings(user, application);
            // These are the same rules as isUserEligible: active, pending or inactive state and
            // fewer than five retries. A retryCount of 5 disables the remembered device.
            var isUserValid = user.state == User.State.ACTIVE || user.state == User.State.PENDING || user.state == User.State.INACTIVE;
            var isBelowRetryLimit = user.retryCount < 5;
            var isRememberedDeviceEnabled = policy.rememberedDevicesEnabled;
            var keepRememberedDevice = isUserValid && isBelowRetryLimit && isRememberedDeviceEnabled;

            if (keepRememberedDevice) {
                // Only eligible users get an explicit false here; for others the field keeps
                // whatever RememberedDeviceApproval was constructed with.
                response.rememberedDeviceApproved = false;

                if (loginState.useRememberedDevice) {
                    // The client IP is read from the header whose name is configured under
                    // MESSAGES[26] when the MESSAGES[15] key exists; otherwise it is the socket's
                    // remote address.
                    var ipAddr = featureFlags.containsKey(MESSAGES[15])
                        ? headers.getHeaderString(featureFlags.getValue(MESSAGES[26]))
                        : request.getRemoteAddr();
                    // The checks short-circuit: location is evaluated only if time allows, and
                    // velocity only if location allows. Each later flag therefore already implies
                    // the earlier ones.
                    var isNotTimeRestricted = TimePolicyEvaluator.with(clock).getTimeEffect(policy) != PolicySettings.PolicyEffect.DENY;
                    var isNotLocationRestricted = isNotTimeRestricted
                        && GeoPolicyEvaluator.with(geoLookup, clock).getEffectForLocation(ipAddr, policy) != PolicySettings.PolicyEffect.DENY;
                    var isNotVelocityRestricted = isNotLocationRestricted
                        && GeoPolicyEvaluator.with(geoLookup, clock).getEffectForVelocity(ipAddr, user, policy) != PolicySettings.PolicyEffect.DENY;

                    if (isNotTimeRestricted && isNotLocationRestricted && isNotVelocityRestricted) {
                        // A remembered device session counts only if one is found, it belongs to
                        // this user and application, and its stored hash equals the hash the
                        // client sent.
                        var rds = dataStore.findRememberedDeviceSession(loginState.rememberedDeviceSessionId);
                        var isSameDevice = rds != null && user.equals(rds.user) && application.equals(rds.application)
                            && rds.deviceHash.equals(loginState.rememberedDeviceDeviceHash);
                        // Validity runs from tsCreated for rememberedDevicesDurationMinutes. For
                        // example, a session created at 0 ms with 60 minutes stays valid while now
                        // is before 3,600,000 ms.
                        var isNotExpired = isSameDevice &&
                            Instant.ofEpochMilli(rds.tsCreated).plus(Duration.ofMinutes(policy.rememberedDevicesDurationMinutes)).isAfter(now);

                        if (isNotExpired) {
                            response.rememberedDeviceApproved = true;
                            tx.tsApproved = now.toEpochMilli();

                            // The approval is audited with the location resolved from the same
                            // client IP the geo checks used.
                            auditLogger.onUserLog(
                                UserLog.newBuilder(UserLog.Action.APPROVE_REQUEST_REMEMBERED_DEVICE)
                                    .user(user)
                                    .application(application)
                                    .location(geoLookup.findUser(ipAddr))
                                    .build());
                        }
                    }
                }
            }

            // Software token progress is kept in 30-second steps. With 100 steps from the client
            // and 2950 stored seconds (step 98), the stored value becomes max(100, 98) × 30 =
            // 3000, so the time only moves forward.
            if (loginState.softwareTokenLastLoginTimeInSteps != null) {
                var softwareToken = dataStore.findSoftwareTokenByUser(user);
                if (softwareToken != null) {
                    softwareToken.lastLoginTimeInSeconds = Math.max(loginState.softwareTokenLastLoginTimeInSteps, softwareToken.lastLoginTimeInSeconds / 30) * 30;
                    dataStore.persist(softwareToken);
                }
            }

            // The hardware token is fetched only when the client sent a step count, and only
            // time-based tokens are updated. Steps are multiplied by the token's own step length:
            // 50 steps of 60 s give 3000 s, kept only if greater than the stored value.
            var hardwareToken = loginState.hardwareTokenLastLoginTimeInSteps != null ? dataStore.findHardwareTokenByName(user.id) : null;
            if (hardwareToken != null && hardwareToken.type.movingFactor == HardwareToken.Type.MovingFactor.TIME) {
                hardwareToken.lastLoginTimeInSeconds = Math.max(hardwareToken.lastLoginTimeInSeconds, loginState.hardwareTokenLastLoginTimeInSteps * hardwareToken.timeStep.valueInSeconds);
                dataStore.persist(hardwareToken);
            }

            // The transaction is stored after the token updates and before signing, so its id
            // exists when deleteTransaction later looks it up.
            dataStore.persist(tx);

            // The token carries only the transaction id, is signed with the private key and is
            // dated with a fresh clock reading.
            var tokenString = TransactionTokenCodec.with(keyProvider.getPrivateKey(), randomSource)
                .generate(new TransactionToken(tx.id), Date.from(clock.now()));

            response.id = tx.id;
            response.requestToken = tokenString;

            return Response.status(Response.Status.CREATED).entity(response).build();
        }

        // Reached only for an unknown user: the body holds fixed values from MESSAGES[17] and
        // MESSAGES[13], is never approved and still uses status 201.
        var response = new RememberedDeviceApproval();

        response.id = MESSAGES[17];
        response.requestToken = MESSAGES[13];
        response.rememberedDeviceApproved = false;

        return Response.status(Response.Status.CREATED).entity(response).build();
    }

    /**
     * Second step: consumes an approved transaction and returns a TransactionInfo body. The
     * transaction must exist, belong to this application and to the user named in the body, and
     * have a non-zero tsApproved, else 404 or 403. After removing it, the method updates a U2F
     * counter and, for offline requests from a named machine, attaches policy, delegated tokens,
     * bypass codes and token or grid material. A DecoderException from bad hex in client keys or
     * salts propagates.
     */
    @POST
    @Path("/{applicationId}/transactions/{transactionId}/delete")
    @Consumes({ MediaType.APPLICATION_JSON, "application/vnd.logintc.v1+json", "text/plain; charset=UTF-8" })
    @Produces({ MediaType.APPLICATION_JSON, "application/vnd.logintc.v1+json" })
    public Response deleteTransaction(@PathParam("applicationId") final String applicationId,
                                      @PathParam("transactionId") final String transactionId,
                                      @QueryParam("offline") final boolean offlineAuthentication,
                                      final UserSettingsUpdate settingsUpdate) throws DecoderException {
        Application application = dataStore.findApplicationById(applicationId);

        if (!isApplicationAuthorized(application)) {
            return Response.status(Response.Status.NOT_FOUND).entity(MESSAGES[4]).build();
        }

        var transaction = dataStore.findLoginTransaction(transactionId);

        if (transaction == null) {
            return Response.status(Response.Status.NOT_FOUND).entity(MESSAGES[19]).build();
        }

        var user = LocaleResolver.with(dataStore).getUserByCanonicalUsername(settingsUpdate.username);

        if (user == null) {
            return Response.status(Response.Status.NOT_FOUND).entity(MESSAGES[16]).build();
        }

        // Checked after both lookups, so a transaction cannot be consumed through another
        // application or under another user's name.
        if (!transaction.application.equals(application) || !transaction.user.equals(user)) {
            return Response.status(Response.Status.NOT_FOUND).entity(MESSAGES[18]).build();
        }

        // A zero tsApproved means nothing approved the transaction, so it is refused with 403 and
        // left in place.
        if (transaction.tsApproved == 0) {
            return Response.status(Response.Status.FORBIDDEN).entity(MESSAGES[1]).build();
        }

        // Removed before any offline material is built, so the transaction is already gone if a
        // later step throws.
        dataStore.remove(transaction);

        // The counter only grows: a reported count below the stored one leaves it unchanged. A
        // token belonging to another user is ignored without an error.
        if (settingsUpdate.u2fTokenId != null) {
            var token = dataStore.findU2FTokenById(settingsUpdate.u2fTokenId);
            if (token != null && token.user.id.equals(user.id)) {
                token.signatureCount = Math.max(token.signatureCount, settingsUpdate.u2fTokenSignatureCount);
                dataStore.persist(token);
            }
        }

        // The builder starts from the transaction and the current epoch milliseconds; the with...
        // calls below add optional sections.
        var info = TransactionInfoBuilder.from(transaction, clock.now().toEpochMilli());

        var policy = PolicyResolver.with(dataStore).getPolicySettings(user, application);

        // Offline material is produced only when the offline query flag is true and the machine
        // identifier has non-whitespace content.
        if (offlineAuthentication && settingsUpdate.machineIdentifier != null && !settingsUpdate.machineIdentifier.isBlank()) {
            info.withPolicy(policy);

            // Delegated accounts need both the MESSAGES[0] key to be present and the MESSAGES[12]
            // flag to be enabled.
            if (featureFlags.containsKey(MESSAGES[0])) {
                if (featureFlags.isEnabled(MESSAGES[12])) {
                    var delegatedAccounts = collectDelegatedTokens(user, application, settingsUpdate);
                    info.withDelegatedAccounts(delegatedAccounts);
                }
            }

            // Codes previously issued to this user, application and machine are removed first, so
            // each sync replaces that machine's set. The deletion is audited only when at least
            // one code existed.
            var deletedExistingBypassCodes = dataStore.deleteOfflineBypassCodes(user, application, settingsUpdate.machineIdentifier) > 0;

            if (deletedExistingBypassCodes) {
                auditLogger.onUserLog(UserLog.newBuilder(UserLog.Action.DELETE_OFFLINE_BYPASS_CODES)
                    .user(user)
                    .application(application)
                    .build());
            }

            // New codes need both offline authentication and offline bypass codes enabled in the
            // policy; their count and expiry come from generateBypassCodes.
            if (policy.offlineAuthenticationEnabled && policy.offlineBypassCodeEnabled) {
                var bypassCodes = generateBypassCodes(policy, user, application, settingsUpdate.machineIdentifier);

                auditLogger.onUserLog(UserLog.newBuilder(UserLog.Action.CREATE_OFFLINE_BYPASS_CODES)
                    .user(user)
                    .application(application)
                    .build());

                info.withBypassCodes(bypassCodes);
            }

            // softwareTokenCapable is a Boolean, so null and false both mean the client cannot
            // hold a software token.
            var hasSoftwareToken = policy.offlineAuthenticationEnabled
                && policy.offlineSoftwareTokenEnabled
                && settingsUpdate.softwareTokenCapable != null
                && settingsUpdate.softwareTokenCapable;

            if (hasSoftwareToken) {
                var softwareToken = dataStore.findSoftwareTokenByUser(user);
                if (softwareToken != null) {
                    // Stored seconds are converted to 30-second steps; for example, 3000 s gives
                    // step 100.
                    var softwareLastLoginStep = softwareToken.lastLoginTimeInSeconds / 30;
                    if (settingsUpdate.softwareTokenKey == null) {
                        info.withSoftwareToken(true, softwareToken.seed, softwareLastLoginStep);
                    } else {
                        // The seed is only sent again when the client's derived key does not match
                        var derivedKey = Hex.encodeHexString(deriveKey(Hex.decodeHex(softwareToken.seed), Hex.decodeHex(settingsUpdate.softwareTokenKeySalt), 128000, 256));
                        var isKeyMismatch = !settingsUpdate.softwareTokenKey.equals(derivedKey);

                        if (isKeyMismatch) {
                            info.withSoftwareToken(true, softwareToken.seed, softwareLastLoginStep);
                        } else {
                            info.withSoftwareToken(true, null, softwareLastLoginStep);
                        }
                    }
                } else {
                    // A capable client with no enrolled software token is told false, with no seed
                    // and no step.
                    info.withSoftwareToken(false, null, null);
                }
            }

            var hasPasscodeKey = policy.offlineAuthenticationEnabled
                && policy.offlinePasscodeGridEnabled
                && settingsUpdate.passcodeGridCapable != null
                && settingsUpdate.passcodeGridCapable;

            if (hasPasscodeKey) {
                var passcodeGrid = dataStore.findPasscodeGridByUser(user);
                if (passcodeGrid != null) {
                    if (settingsUpdate.passcodeGridKey == null) {
                        info.withPasscodeGrid(true, passcodeGrid.grid, passcodeGrid.serialNumber);
                    } else {
                        // Same check as for the software token, except that the password is the
                        // UTF-8 bytes of the grid text rather than hex-decoded bytes.
                        var derivedKey = Hex.encodeHexString(deriveKey(passcodeGrid.grid.getBytes(StandardCharsets.UTF_8), Hex.decodeHex(settingsUpdate.passcodeGridKeySalt), 128000, 256));
                        var isKeyMismatch = !settingsUpdate.passcodeGridKey.equals(derivedKey);

                        if (isKeyMismatch) {
                            info.withPasscodeGrid(true, passcodeGrid.grid, passcodeGrid.serialNumber);
                        } else {
                            info.withPasscodeGrid(true, null, passcodeGrid.serialNumber);
                        }
                    }
                } else {
                    info.withPasscodeGrid(false, null, null);
                }
            }

            var hasHardwareToken = policy.offlineAuthenticationEnabled
                && policy.offlineHardwareTokenEnabled;

            // Only time-based hardware tokens are included; the token is looked up by passing the
            // user's id to findHardwareTokenByName.
            if (hasHardwareToken) {
                var hardwareToken = dataStore.findHardwareTokenByName(user.id);
                if (hardwareToken != null && hardwareToken.type.movingFactor == HardwareToken.Type.MovingFactor.TIME) {
                    info.withHardwareToken(hardwareToken);
                }
            }

            var hasU2FToken = policy.offlineAuthenticationEnabled
                && policy.offlineU2FTokenEnabled;

            if (hasU2FToken) {
                // U2F data is attached from whatever findU2FTokenByUserId returns, together with
                // the relying party id from the U2F settings.
                info.withU2FToken(dataStore.findU2FTokenByUserId(user.id), dataStore.getU2FTokenSettings().rpid);
            }
        }

        // A new remembered device session is created only when the policy allows it, the client
        // asks for one and the transaction has no authenticationUserId. This runs for online and
        // offline requests alike.
        var hasRememberedDevice = policy.rememberedDevicesEnabled
            && settingsUpdate.createRememberedDeviceSession
            && transaction.authenticationUserId == null;

        if (hasRememberedDevice) {
            // Existing sessions for this user and application are deleted before the new one is
            // persisted, so the deletion never touches the new session.
            dataStore.deleteRememberedDeviceSessions(user, application);
            var remember = new RememberedDeviceSession(IdGenerator.generateId(randomSource), clock.now());
            remember.user = user;
            remember.application = application;
            // The hash comes from the client; createTransaction later compares it with
            // rememberedDeviceDeviceHash before approving.
            remember.deviceHash = settingsUpdate.rememberedDeviceDeviceHash;

            dataStore.persist(remember);
            info.withRememberedDeviceSession(remember);
        }

        return Response.status(Response.Status.OK).entity(info.build()).build();
    }

    /**
     * True only when the application exists and its id equals the application id of the
     * authenticated ApplicationPrincipal. Callers turn false into 404, so a foreign application
     * looks the same as a missing one. A principal of any other type would make the cast throw
     * ClassCastException.
     */
    private boolean isApplicationAuthorized(final Application application) {
        return application != null && application.id.equals(((ApplicationPrincipal) securityContext.getUserPrincipal()).getApplicationId());
    }

    /**
     * Builds one TokenStatus per delegate that can authenticate offline for the owner. The owner
     * must be eligible and the policy must enable delegated access. Each eligible delegate
     * contributes a software token only when the client is capable and delegated software tokens
     * are allowed, and a time-based hardware token only when delegated hardware tokens are
     * allowed. Delegates with neither are skipped, so the list may be empty.
     */
    private List<TokenStatus> collectDelegatedTokens(final User owner, final Application application, final UserSettingsUpdate settingsUpdate) throws DecoderException {
        var tokens = new ArrayList<TokenStatus>();
        // Resolved again here rather than passed in; it is for the same owner and application
        // deleteTransaction used.
        var policy = PolicyResolver.with(dataStore).getPolicySettings(owner, application);
        var hasSoftwareToken = Boolean.TRUE.equals(settingsUpdate.softwareTokenCapable);

        if (isUserEligible(owner) && OfflinePolicies.isDelegatedAccessEnabled(policy)) {
            var delegates = DelegationManager.with(dataStore).getDelegates(dataStore.findDelegatedAccessByUser(owner));
            for (var delegate : delegates) {
                var isEligible = isUserEligible(delegate);
                if (isEligible) {
                    var delegationEnabled = OfflinePolicies.isDelegatedAccessSoftwareTokenEnabled(policy);
                    var softwareToken = hasSoftwareToken && delegationEnabled ? dataStore.findSoftwareTokenByUser(delegate) : null;
                    var softwareTokenSeed = softwareToken == null ? null : softwareToken.seed;
                    // Per-delegate client keys are looked up by the delegate's username, and only
                    // when a software token was found.
                    var delegatedSoftwareTokenKeys = softwareToken == null ? null : settingsUpdate.delegatedSoftwareTokenKeys == null ? null : settingsUpdate.delegatedSoftwareTokenKeys.get(delegate.username);

                    if (delegatedSoftwareTokenKeys != null
                        && delegatedSoftwareTokenKeys.softwareTokenKey() != null
                        && delegatedSoftwareTokenKeys.softwareTokenKeySalt() != null) {
                        // Same derivation as for the owner's own token. The seed is dropped from
                        // the status only when the client's key matches, while the software-token
                        // flag stays true.
                        var derivedKey = Hex.encodeHexString(deriveKey(Hex.decodeHex(softwareToken.seed), Hex.decodeHex(delegatedSoftwareTokenKeys.softwareTokenKeySalt()), 128000, 256));
                        var isKeyMatch = delegatedSoftwareTokenKeys.softwareTokenKey().equals(derivedKey);

                        // A matching key means the client already holds the seed
                        if (isKeyMatch) {
                            softwareTokenSeed = null;
                        }
                    }

                    var hardwareTokenDelegationEnabled = OfflinePolicies.isDelegatedAccessHardwareTokenEnabled(policy);
                    var hardwareToken = hardwareTokenDelegationEnabled ? dataStore.findHardwareTokenByName(delegate.id) : null;
                    // Only time-based hardware tokens are kept; others are treated as absent.
                    if (hardwareToken != null && hardwareToken.type.movingFactor != HardwareToken.Type.MovingFactor.TIME) {
                        hardwareToken = null;
                    }

                    if (softwareToken != null || hardwareToken != null) {
                        // Steps use 30 s for software tokens and the token's own timeStep for
                        // hardware tokens; for example, 3000 s at 60 s per step gives 50. An
                        // absent token reports 0 steps and a null seed and type.
                        tokens.add(
                            new TokenStatus(delegate.username,
                                softwareToken != null,
                                softwareTokenSeed,
                                softwareToken == null ? 0 : softwareToken.lastLoginTimeInSeconds / 30,
                                hardwareToken != null,
                                hardwareToken == null ? null : hardwareToken.seed,
                                hardwareToken == null ? 0 : hardwareToken.lastLoginTimeInSeconds / hardwareToken.timeStep.valueInSeconds,
                                hardwareToken == null ? 0 : hardwareToken.timeStep.valueInSeconds,
                                hardwareToken == null ? null : hardwareToken.type.name())
                        );
                    }
                }
            }
        }

        return tokens;
    }

    /**
     * Eligible states are active, pending and inactive, and retryCount must stay below 5. Any
     * other state, or 5 or more retries, excludes the user.
     */
    private boolean isUserEligible(final User user) {
        return (user.state == User.State.ACTIVE
            || user.state == User.State.PENDING
            || user.state == User.State.INACTIVE) && user.retryCount < 5;
    }

    /**
     * Creates and persists offlineBypassCodeTotal codes bound to the user, application and
     * machine, and returns their plaintext values in creation order. A total of zero or less
     * returns an empty list. All codes from one call share the same expiry instant.
     */
    private List<String> generateBypassCodes(final PolicySettings settings,
                                             final User user, final Application application,
                                             final String machineIdentifier) {
        var bypassCodes = new ArrayList<String>();
        // An offlineDaysLimit of 0 or less means the codes never expire: expires is false and
        // tsExpiry is 0. With 7 days, tsExpiry is now plus 604,800,000 ms.
        var hasDaysLimit = settings.offlineDaysLimit > 0;
        var tsExpiry = clock.now().plus(Duration.ofDays(settings.offlineDaysLimit)).toEpochMilli();

        for (var i = 0; i < settings.offlineBypassCodeTotal; i++) {
            // Each code gets its own random id and a fresh clock reading for its creation time.
            var bypassCode = new OfflineBypassCode(IdGenerator.generateId(randomSource), clock.now());
            bypassCode.application = application;
            bypassCode.user = user;
            bypassCode.machineIdentifier = machineIdentifier;
            bypassCode.code = BypassCodes.generateBypassCode(randomSource);
            bypassCode.expires = hasDaysLimit;
            bypassCode.tsExpiry = hasDaysLimit ? tsExpiry : 0;

            dataStore.persist(bypassCode);
            bypassCodes.add(bypassCode.code);
        }

        return bypassCodes;
    }

    /**
     * PBKDF2 through Bouncy Castle's PKCS5S2ParametersGenerator, which uses HMAC-SHA1 unless
     * another digest is passed to its constructor. keySize is in bits, so 256 yields a 32-byte
     * key. The same password, salt and iteration count always give the same bytes, which the
     * client-key comparisons rely on.
     */
    private static byte[] deriveKey(final byte[] password, final byte[] salt, final int iterations, final int keySize) {
        var generator = new PKCS5S2ParametersGenerator();
        generator.init(password, salt, iterations);

        return ((KeyParameter) generator.generateDerivedMacParameters(keySize)).getKey();
    }

    /**
     * Alias of MESSAGES[9], assigned at the end of the static initializer.
     */
    private static final String MESSAGE_9;

    /**
     * Alias of MESSAGES[7], assigned at the end of the static initializer.
     */
    private static final String MESSAGE_7;

    /**
     * Table of 28 response strings indexed by position throughout the class. It is filled once by
     * the static initializer, whose decoding order fixes each index.
     */
    private static final String[] MESSAGES;

    static {
        // Decodes the string table from two encoded chunks; after the first entry each entry is preceded by its length
        String[] strings = new String[28];
        // Next free slot in strings, incremented once per decoded entry; more than 28 entries
        // would overflow the array, and fewer would leave null slots.
        int count = 0;
        String data = "";
        int dataLength = data.length();
        // This char constant gives the length of the first entry; later lengths are read from the
        // data itself.
        int entryLength = ')';
        // Starts at -1 because the loop increments position before reading, which also skips each
        // length character.
        int position = -1;
        // Per-chunk key, combined with the rotating mask for every character.
        int key = 5;
        boolean secondChunk = false;
        while (true) {
            position++;
            // Takes entryLength characters after the length marker; a length beyond the remaining
            // data throws StringIndexOutOfBoundsException.
            char[] chars = data.substring(position, position + entryLength).toCharArray();
            int index = 0;
            do {
                int mask;
                // The mask cycles through seven values by the character's position within its
                // entry and restarts with each entry.
                switch (index % 7) {
                    case 0:
                        mask = 64;
                        break;
                    case 1:
                        mask = 36;
                        break;
                    case 2:
                        mask = 112;
                        break;
                    case 3:
                        mask = 3;
                        break;
                    case 4:
                        mask = 30;
                        break;
                    case 5:
                        mask = 22;
                        break;
                    default:
                        mask = 76;
                        break;
                }
                // XOR with key ^ mask is its own inverse, so the same step turns stored characters
                // back into text.
                chars[index] = (char) (chars[index] ^ (key ^ mask));
                index++;
            } while (index < chars.length);
            // Interned so that equal strings share one instance.
            strings[count++] = new String(chars).intern();
            // Advances past the entry; if data remains, the next char is the following entry's
            // length and the loop continues.
            if ((position += entryLength) < dataLength) {
                entryLength = data.charAt(position);
                continue;
            }
            // Once the second chunk is exhausted the loop ends; otherwise the state is reset for
            // the second chunk with its own first length and key.
            if (secondChunk) {
                break;
            }
            data = "";
            dataLength = data.length();
            entryLength = '\u0011';
            position = -1;
            key = 81;
            secondChunk = true;
        }
        // The array is published only after every entry is decoded, and the two aliases are read
        // from it afterwards.
        MESSAGES = strings;
        MESSAGE_7 = MESSAGES[7];
        MESSAGE_9 = MESSAGES[9];
    }
}
