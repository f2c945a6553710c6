/*
 * Serves the administrator REST endpoints under /users: searching and paging users, creating,
 * editing, deleting, revoking and suspending them, and managing their authenticators (bypass
 * codes, offline bypass codes, software tokens, passcode grids, U2F tokens and authentication
 * clients). Most single-user handlers follow one path: look the user up through the injected
 * repository, answer 404 with a message from STRINGS when it is missing, apply the change, write a
 * user log and an admin log entry naming the calling principal, and return 200. The bulk handlers
 * share resolveUsers to turn a selector into users. CSV and file imports share importUsers.
 * Response messages, feature-flag keys, format patterns and template names all come from the
 * STRINGS table, which the static initializer fills once at class load.
 */
package com.zenmetor.managed.api.users;

import com.zenmetor.managed.app.security.AdminOnly;
import com.zenmetor.managed.app.security.Audited;
import com.zenmetor.managed.filter.RateCounter;
import com.zenmetor.managed.app.security.SessionBound;
import com.zenmetor.managed.dto.ApplicationRef;
import com.zenmetor.managed.dto.ApplicationSummary;
import com.zenmetor.managed.dto.AuthenticationClientStatus;
import com.zenmetor.managed.dto.BypassCodeDto;
import com.zenmetor.managed.dto.BypassCodeRequest;
import com.zenmetor.managed.dto.CodeDto;
import com.zenmetor.managed.dto.CsvForm;
import com.zenmetor.managed.dto.DefaultEnabledSettings;
import com.zenmetor.managed.dto.DeviceDto;
import com.zenmetor.managed.dto.ApiResponse;
import com.zenmetor.managed.dto.ExpirationDto;
import com.zenmetor.managed.dto.HardwareTokenDto;
import com.zenmetor.managed.dto.MessageDto;
import com.zenmetor.managed.dto.OfflineBypassCodeDto;
import com.zenmetor.managed.dto.OfflineBypassCodePageDto;
import com.zenmetor.managed.dto.OtpSecret;
import com.zenmetor.managed.dto.OtpUri;
import com.zenmetor.managed.dto.PasscodeGridView;
import com.zenmetor.managed.dto.PhoneView;
import com.zenmetor.managed.dto.RegistrationRequest;
import com.zenmetor.managed.dto.RegistrationResponse;
import com.zenmetor.managed.dto.SessionDto;
import com.zenmetor.managed.dto.SoftwareTokenRef;
import com.zenmetor.managed.dto.StatusDto;
import com.zenmetor.managed.dto.U2FTokenSummary;
import com.zenmetor.managed.dto.UserAllSelector;
import com.zenmetor.managed.dto.UserDetails;
import com.zenmetor.managed.dto.UserFilterSelector;
import com.zenmetor.managed.dto.UserForm;
import com.zenmetor.managed.dto.UserGroupSummary;
import com.zenmetor.managed.dto.UserIdSelector;
import com.zenmetor.managed.dto.UserPage;
import com.zenmetor.managed.dto.UserProfile;
import com.zenmetor.managed.dto.UserSelector;
import com.zenmetor.managed.api.model.dto.groups.CreateBypassCodeChecks;
import com.zenmetor.managed.api.model.dto.groups.CreateUserChecks;
import com.zenmetor.managed.api.model.dto.groups.ImportUsersChecks;
import com.zenmetor.managed.api.model.dto.groups.UpdateUserChecks;
import com.zenmetor.managed.validation2.AliasUniquenessValidator;
import com.zenmetor.managed.validation2.BypassCodeConstraintValidator;
import com.zenmetor.managed.validation2.CsvUserImportValidator;
import com.zenmetor.managed.validation2.ImportedUser;
import com.zenmetor.managed.validation2.PhoneImportedUser;
import com.zenmetor.managed.validation2.UsernameValidator;
import com.zenmetor.managed.validation2.ValidatorFacade;
import com.zenmetor.managed.grid.ColorGrid;
import com.zenmetor.managed.f.AdminLog;
import com.zenmetor.managed.f.Application;
import com.zenmetor.managed.f.AuthenticationClient;
import com.zenmetor.managed.f.BypassCode;
import com.zenmetor.managed.f.EnrollmentPortalSettings;
import com.zenmetor.managed.f.HardwareToken;
import com.zenmetor.managed.f.OfflineBypassCode;
import com.zenmetor.managed.f.OrganizationSettings;
import com.zenmetor.managed.f.PasscodeGrid;
import com.zenmetor.managed.f.Phone;
import com.zenmetor.managed.f.Settings;
import com.zenmetor.managed.f.SoftwareToken;
import com.zenmetor.managed.f.U2FToken;
import com.zenmetor.managed.f.User;
import com.zenmetor.managed.f.UserGroup;
import com.zenmetor.managed.f.UserLog;
import com.zenmetor.managed.otp.BypassCodes;
import com.zenmetor.managed.otp.TimeUtils;
import com.zenmetor.managed.otp.EnrollmentEmails;
import com.zenmetor.managed.otp.IdGenerator;
import com.zenmetor.managed.grid.PasscodeGridGenerator;
import com.zenmetor.managed.otp.UserService;
import com.zenmetor.managed.otp.PhoneException;
import com.zenmetor.managed.otp.ConflictException;
import com.zenmetor.managed.otp.OperationException;
import com.zenmetor.managed.otp.NotFoundException;
import com.zenmetor.managed.otp.PhoneManager;
import com.zenmetor.managed.otp.ValidationException;
import com.zenmetor.managed.otp.RandomUtil;
import com.zenmetor.managed.otp.EmptyException;
import com.zenmetor.managed.otp.RegistrationFailure;
import com.zenmetor.managed.otp.RegistrationOutcome;
import com.zenmetor.managed.otp.RegistrationSuccess;
import com.zenmetor.managed.otp.WebAuthnService;
import com.zenmetor.managed.otp.UserLimitException;
import com.zenmetor.managed.audit.AuditListener;
import com.zenmetor.managed.audit.ApprovalService;
import com.zenmetor.managed.audit.RequestStatus;
import com.zenmetor.managed.audit.TimeSource;
import com.zenmetor.managed.audit.ManagedRepository;
import com.zenmetor.managed.audit.SmtpSessionFactory;
import com.zenmetor.managed.audit.ConfigSource;
import com.zenmetor.managed.audit.BytesHandler;
import com.zenmetor.managed.audit.StateCodec;
import com.zenmetor.managed.audit.Authenticator2;
import com.openhtmltopdf.pdfboxout.PdfRendererBuilder;
import com.openhtmltopdf.slf4j.Slf4jLogger;
import com.openhtmltopdf.util.XRLog;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.inject.Inject;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.Response.ResponseBuilder;
import jakarta.ws.rs.core.Response.Status;
import jakarta.ws.rs.core.SecurityContext;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TimeZone;
import java.util.stream.Collectors;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Base32;
import org.apache.commons.codec.binary.Hex;
import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;
import org.jboss.resteasy.plugins.providers.multipart.InputPart;
import org.jboss.resteasy.plugins.providers.multipart.MultipartFormDataInput;
import org.jsoup.Jsoup;
import org.jsoup.helper.W3CDom;
import org.jsoup.nodes.Document;

/**
 * A single application-scoped JAX-RS resource, so its injected collaborators are shared by all
 * requests. Handlers keep their working data in locals and never store it in fields.
 */
@AdminOnly
@SessionBound
@Path("/users")
@ApplicationScoped
public class UserResource {
    
    /**
     * Page size for the user list and the offline bypass code list. Both use it to compute page
     * counts and to request one page from the repository.
     */
    public static final int PAGE_SIZE      = 25;
    public static final int SECONDARY_PAGE_SIZE = 20;
    public static final int MAX_RETRIES    = 9;
    
    /**
     * Set only in the static initializer, from a STRINGS entry. It is final, so the table has to
     * be filled before it is assigned.
     */
    private static final String RESOURCE_BASE;
    
    /**
     * Repository for every lookup, count, persist, remove and flush in this resource. It is also
     * handed to the UserService, PhoneManager, WebAuthnService and EnrollmentEmails helpers.
     */
    @Inject
    private ManagedRepository userService;
    
    /**
     * Gives the current instant and resolves the organization's time-zone setting into a TimeZone.
     * Handlers read both before converting entities to DTOs so that all timestamps in one response
     * share a single "now".
     */
    @Inject
    private TimeSource clock;

    /**
     * Random source handed to every generator here: entity ids, bypass codes, software token
     * seeds, passcode grids and their serial numbers, and WebAuthn registration.
     */
    @Inject
    private BytesHandler random;
    
    /**
     * createState() on this object supplies the fallback organization name for OTP URIs. In
     * importUsers, its getRetryCount() is compared as the number of available licenses.
     */
    @Inject
    private StateCodec licenses;
    
    /**
     * Receives every user log and admin log entry built here. It is also passed into the helper
     * services so they can record their own entries.
     */
    @Inject
    private AuditListener auditLog;

    /**
     * Request security context. Its principal name is written into each admin log entry as the
     * administrator who acted.
     */
    @Context
    private SecurityContext securityContext;
    
    @Inject
    private SmtpSessionFactory mailService;
    
    /**
     * Feature flags gate the authentication-client endpoints. Each gate checks containsKey before
     * isEnabled, and a key that is absent counts as disabled.
     */
    @Inject
    private ConfigSource featureFlags;

    /**
     * Tracks whether a user's authentication client is connected, creates test approval requests
     * and reports their status by session id.
     */
    @Inject
    private ApprovalService authenticationTests;
    
    /**
     * Only used to build the CSV import validator. Everything else goes through userService.
     */
    @Inject
    private Authenticator2 userStore;
    
    /**
     * Table of 96 interned strings filled by the static initializer. Handlers index into it for
     * response messages, sort keywords, flag keys, format patterns, template and bundle names, and
     * header values, so the indexes must match the table's order.
     */
    private static final String[] STRINGS;
    
    static {
        // Decodes the string table.
        final String[] strings = new String[96];
        int count = 0;
        String data = "";
        int dataLength = "".length();
        int chunkLength = 4;
        int position = -1;
        int key = 119;
        boolean lastPart = false;
        
        while (true) {
            position++;
            final char[] chars = data.substring(position, position + chunkLength).toCharArray();
            int index = 0;
            
            do {
                final int mask;
                
                switch (index % 7) {
                    case 0:
                        mask = 79;
                        break;
                    case 1:
                        mask = 37;
                        break;
                    case 2:
                        mask = 33;
                        break;
                    case 3:
                        mask = 103;
                        break;
                    case 4:
                        mask = 45;
                        break;
                    case 5:
                        mask = 63;
                        break;
                    default:
                        mask = 81;
                        break;
                }
                
                chars[index] = (char) (chars[index] ^ (key ^ mask));
                index++;
            } while (index < chars.length);
            
            strings[count++] = new String(chars).intern();
            position += chunkLength;
            
            if (position < dataLength) {
                chunkLength = data.charAt(position);
                continue;
            }
            
            if (lastPart) {
                break;
            }
            
            data = "";
            dataLength = "".length();
            chunkLength = 6;
            position = -1;
            key = 95;
            lastPart = true;
        }
        
        STRINGS = strings;
        // Runs after the table is complete, because it reads an entry from the finished array.
        RESOURCE_BASE = STRINGS[9];
        // Routes the openhtmltopdf renderer's internal logging to SLF4J once for the whole class,
        // before any PDF is built in downloadPasscodeGrid.
        XRLog.setLoggerImpl(new Slf4jLogger());
    }
    
    /**
     * Returns one page of users that match keywords, states and groups, together with the totals
     * and the normalized paging and sorting values the client should show.
     */
    @GET
    @Path("/")
    @Produces("application/json")
    public Response listUsers(
            @QueryParam("keywords") final String keywords,
            @QueryParam("stateFilters") final List<String> stateFiltersList,
            @QueryParam("groupIds") final List<String> groupIdsList,
            @DefaultValue("1") @QueryParam("page") final RateCounter pageNumber,
            @QueryParam("sortByOrder") final String sortByOrderString,
            @QueryParam("sortByField") String sortByFieldString) {
        // Each state filter string is mapped through User.State.fromString. Duplicates collapse
        // because the result is a set.
        final Set<User.State> stateFiltersSet = stateFiltersList.stream()
                .map(User.State::fromString)
                .collect(Collectors.toSet());
        
        // Group ids that match no group are dropped, so an unknown id narrows nothing rather than
        // failing the request.
        final Set<UserGroup> groupIdsSet = groupIdsList.stream()
                .map(userService::findUserGroupById)
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());
        
        // Counted with the same filters as the page query below, so pageCount and the returned
        // users describe the same result set.
        final long usersCount = userService.countMatchingUsers(keywords, stateFiltersSet, groupIdsSet);
        
        // Ceiling division. For example, 51 matches give 51 / 25 = 2 plus 1 for the remainder, so
        // 3 pages; 50 matches give exactly 2; 0 matches give 0.
        final long pageCount = usersCount / PAGE_SIZE + ((usersCount % PAGE_SIZE) != 0 ? 1 : 0);
        
        final int currentPage;
        
        // An empty result still reports page 1, and a page number past the end is clamped to the
        // last page. With 3 pages, a request for page 7 returns page 3.
        if (pageCount == 0) {
            currentPage = 1;
        } else if (pageNumber.intValue() > pageCount) {
            currentPage = (int) pageCount;
        } else {
            currentPage = pageNumber.intValue();
        }
        
        final Instant now                 = clock.now();
        final TimeZone organizationZoneId = clock.zoneById(userService.getSettings().timeZone);
        
        // The raw query values start as the resolved ones. Either check below can reset both to
        // null, so an invalid order also discards a valid field, and the reverse.
        String sortByOrderResolved = sortByOrderString;
        String sortByFieldResolved = sortByFieldString;
        
        // Unrecognized sort options are passed on as nulls.
        if (!STRINGS[2].equals(sortByOrderString)
                && !STRINGS[88].equals(sortByOrderString)) {
            sortByOrderResolved = null;
            sortByFieldResolved = null;
        }
        
        // The field must equal one of three table entries. Otherwise sorting is dropped entirely,
        // and the nulls are echoed back in the payload.
        if (!STRINGS[52].equals(sortByFieldString)
                && !STRINGS[0].equals(sortByFieldString)
                && !STRINGS[29].equals(sortByFieldString)) {
            sortByOrderResolved = null;
            sortByFieldResolved = null;
        }
        
        final UserPage userPayload = new UserPage();
        
        // Asks the repository for the clamped page with the resolved sort and converts each user
        // with the same now and organization zone.
        userPayload.users = userService.searchUsers(keywords, stateFiltersSet, groupIdsSet, sortByOrderResolved, sortByFieldResolved, currentPage, PAGE_SIZE)
                .stream()
                .map(user -> UserDetails.fromUserEntity(user, now, organizationZoneId))
                .collect(Collectors.toList());
        // Total of all users, ignoring filters, reported next to the filtered count.
        userPayload.allUsersCount        = userService.countUsers();
        userPayload.filteredUsersCount   = usersCount;
        userPayload.pageCount            = pageCount;
        userPayload.pageSize             = PAGE_SIZE;
        userPayload.currentPage          = currentPage;
        userPayload.keywords             = keywords;
        // The original request lists are echoed, including state strings and group ids that
        // resolved to nothing above.
        userPayload.stateFilters         = stateFiltersList;
        userPayload.groupIds             = groupIdsList;
        userPayload.sortByField          = sortByFieldResolved;
        userPayload.sortByOrder          = sortByOrderResolved;
        
        return Response.status(Status.OK).entity(userPayload).build();
    }
    
    /**
     * Creates a user after validating the form. A validation failure returns 400 with the
     * violations, and hitting the user limit returns 403.
     */
    @Audited
    @POST
    @Path("/")
    @Consumes("application/json")
    @Produces("application/json")
    public Response createUser(UserForm userForm) {
        // The username validator is given the repository, so validation can query existing users
        // as part of the CreateUserChecks group.
        final ValidatorFacade validator = new ValidatorFacade()
                .withConstraintValidator(new UsernameValidator(userService));
        
        final Set violations = validator.validate(userForm, CreateUserChecks.class);
        
        if (!violations.isEmpty()) {
            return Response.status(Status.BAD_REQUEST).entity(ApiResponse.fromViolations(violations)).build();
        }
        
        final User newUser;
        
        try {
            // UserLimitException is the only failure handled here. It becomes a 403 with a table
            // message, and nothing is logged for it.
            newUser = UserService.createUser(userService, random, clock, licenses,
                    userForm.username, userForm.name, userForm.email);
        } catch (final UserLimitException e) {
            return Response.status(Status.FORBIDDEN).entity(STRINGS[56]).build();
        }
        
        // Both log entries are written only after creation succeeded, and both reference the new
        // entity.
        auditLog.onUserLog(UserLog.newBuilder(UserLog.Action.CREATE_USER)
                .user(newUser).build());
        auditLog.onAdminLog(AdminLog.newBuilder(AdminLog.Action.CREATE_USER)
                .actor(AdminLog.Actor.ADMINISTRATOR)
                .administrator(securityContext.getUserPrincipal().getName())
                .user(newUser).build());
        
        return Response.status(Status.OK).entity(new DefaultEnabledSettings()).build();
    }
    
    /**
     * Assembles the full detail view of one user: tokens, grid, authentication client status,
     * bypass codes, groups, offline-code applications and phones.
     */
    @GET
    @Path("/{userId}")
    @Produces("application/json")
    public Response getUser(
            @PathParam("userId") final String userId) {
        final User user = userService.findUserById(userId);
        
        if (user == null) {
            return Response.status(Status.NOT_FOUND).entity(STRINGS[67]).build();
        }
        
        final Instant now                 = clock.now();
        final TimeZone organizationZoneId = clock.zoneById(userService.getSettings().timeZone);
        
        // All nested DTOs below receive the same now and zone so their relative times agree.
        final UserDetails userDetails = UserDetails.fromUserEntity(user, now, organizationZoneId);
        
        final HardwareToken hardwareToken = userService.findHardwareTokenByName(userId);
        
        // Each optional authenticator is attached only when found. The corresponding field in the
        // details keeps whatever fromUserEntity set otherwise.
        if (hardwareToken != null) {
            userDetails.hardwareToken = HardwareTokenDto
                    .fromHardwareTokenEntity(hardwareToken, now, organizationZoneId);
        }
        
        final SoftwareToken softwareToken = userService.findSoftwareTokenByUserId(userId);
        
        if (softwareToken != null) {
            userDetails.softwareToken = SoftwareTokenRef
                    .fromSoftwareTokenEntity(softwareToken);
        }
        
        final PasscodeGrid passcodeGrid = userService.findPasscodeGridByUserId(userId);
        
        if (passcodeGrid != null) {
            userDetails.passcodeGrid = PasscodeGridView
                    .fromPasscodeGridEntity(passcodeGrid, now, organizationZoneId);
        }
        
        final U2FToken u2fToken = userService.findU2FTokenByUser(userId);
        
        if (u2fToken != null) {
            userDetails.u2fToken = U2FTokenSummary
                    .fromU2FTokenEntity(u2fToken, now, organizationZoneId);
        }
        
        final AuthenticationClient authenticationClient = userService.findAuthenticationClientByUser(user);
        
        // A DeviceDto is created only when the user has an authentication client, so that field's
        // presence in the response tells whether one exists.
        if (authenticationClient != null) {
            userDetails.authenticationClient = new DeviceDto();
            
            // The connection status is only looked up when the feature flag allows it.
            if (this.featureFlags.containsKey(STRINGS[76])
                    && this.featureFlags.isEnabled(STRINGS[76])) {
                // A live connectivity check runs only when the flag key is present and enabled.
                // Without it, the status is reported as UNKNOWN rather than guessed.
                if (this.authenticationTests.isConnected(user)) {
                    userDetails.authenticationClient.status = AuthenticationClientStatus.CONNECTED;
                } else {
                    userDetails.authenticationClient.status = AuthenticationClientStatus.DISCONNECTED;
                }
            } else {
                userDetails.authenticationClient.status = AuthenticationClientStatus.UNKNOWN;
            }
        }
        
        userDetails.bypassCodes = userService.findBypassCodesByUser(userId)
                .stream()
                .map(bypassCode -> BypassCodeDto
                        .fromBypassCodeEntity(bypassCode, now, organizationZoneId))
                .collect(Collectors.toList());
        
        // Groups the user belongs to, taken from the entity's own collection.
        userDetails.groups = user.groups
                .stream()
                .map(UserGroupSummary::fromEntity)
                .collect(Collectors.toList());
        
        // Every group in the system, listed regardless of membership, next to the user's own
        // groups.
        userDetails.allUserGroups = userService.findAllUserGroups()
                .stream()
                .map(UserGroupSummary::fromEntity)
                .collect(Collectors.toList());
        
        // Applications for which the user holds offline bypass codes. Codes without an application
        // are skipped, and distinct() keeps each application once even when it has many codes.
        userDetails.offlineBypassCodeApplications = userService.findOfflineBypassCodesByUser(user).stream()
                .map(offlineBypassCode -> offlineBypassCode.application)
                .filter(Objects::nonNull)
                .distinct()
                .map(ApplicationSummary::fromApplicationEntity)
                .collect(Collectors.toList());
        
        userDetails.phones = userService.findPhonesByUser(user).stream()
                .map(phone -> PhoneView.fromPhoneEntity(phone, now, organizationZoneId))
                .collect(Collectors.toList());
        
        return Response.status(Status.OK).entity(userDetails).build();
    }
    
    /**
     * Updates name, email and the three aliases of an existing user after alias validation. It
     * returns 404 for an unknown user and 400 with violations.
     */
    @Audited
    @PUT
    @Path("/{userId}")
    @Consumes("application/json")
    @Produces("application/json")
    public Response updateUser(
            @PathParam("userId") final String userId,
            UserProfile userProfile) {
        final User user = userService.findUserById(userId);
        
        if (user == null) {
            return Response.status(Status.NOT_FOUND).entity(STRINGS[67]).build();
        }
        
        // The alias validator receives the user being edited, so the check can take that user into
        // account when it looks at the aliases.
        final ValidatorFacade validator = new ValidatorFacade()
                .withConstraintValidator(new AliasUniquenessValidator(userService, user));
        
        final Set violations = validator.validate(userProfile, UpdateUserChecks.class);
        
        if (!violations.isEmpty()) {
            return Response.status(Status.BAD_REQUEST).entity(ApiResponse.fromViolations(violations)).build();
        }
        
        // Name and email are copied as sent, including null. Only the aliases are normalized.
        user.name = userProfile.name;
        user.email = userProfile.email;
        
        // Each alias is trimmed, and an empty or whitespace-only value is stored as null. For
        // example, "  ops " becomes "ops", while "   " becomes null.
        if (userProfile.alias1 != null && !userProfile.alias1.trim().equals("")) {
            user.alias1 = userProfile.alias1.trim();
        } else {
            user.alias1 = null;
        }
        
        if (userProfile.alias2 != null && !userProfile.alias2.trim().equals("")) {
            user.alias2 = userProfile.alias2.trim();
        } else {
            user.alias2 = null;
        }
        
        if (userProfile.alias3 != null && !userProfile.alias3.trim().equals("")) {
            user.alias3 = userProfile.alias3.trim();
        } else {
            user.alias3 = null;
        }
        
        // Persisted before logging, so the log entries describe the saved state.
        userService.persist(user);
        
        auditLog.onUserLog(UserLog.newBuilder(UserLog.Action.EDIT_USER)
                .user(user).build());
        auditLog.onAdminLog(AdminLog.newBuilder(AdminLog.Action.EDIT_USER)
                .actor(AdminLog.Actor.ADMINISTRATOR)
                .administrator(securityContext.getUserPrincipal().getName())
                .user(user).build());
        
        return Response.status(Status.OK).entity(new DefaultEnabledSettings()).build();
    }
    
    /**
     * Deletes a user through UserService.deleteUser. The repository, logger, actor type and
     * administrator name are passed along, and that helper owns the deletion and its logging.
     */
    @DELETE
    @Path("/{userId}")
    @Produces("application/json")
    public Response deleteUser(
            @PathParam("userId") final String userId) {
        final User user = userService.findUserById(userId);
        
        if (user == null) {
            return Response.status(Status.NOT_FOUND).entity(STRINGS[67]).build();
        }
        
        UserService.deleteUser(user, userService, auditLog, AdminLog.Actor.ADMINISTRATOR, securityContext.getUserPrincipal().getName());
        
        return Response.status(Status.OK).entity(new DefaultEnabledSettings()).build();
    }
    
    /**
     * Resets the user's retry counter to zero and logs the reset.
     */
    @POST
    @Path("/{userId}/retries")
    @Produces("application/json")
    public Response resetRetryCount(
            @PathParam("userId") final String userId) {
        final User user = userService.findUserById(userId);
        
        if (user == null) {
            return Response.status(Status.NOT_FOUND).entity(STRINGS[67]).build();
        }
        
        // When the counter is already zero this returns 200 right away, with no persist and no log
        // entries, so repeated calls are harmless.
        if (user.retryCount == 0) {
            return Response.status(Status.OK).entity(new DefaultEnabledSettings()).build();
        }
        
        user.retryCount = 0;
        userService.persist(user);
        
        auditLog.onUserLog(UserLog.newBuilder(UserLog.Action.RESET_USER_RETRY_LIMIT)
                .user(user).build());
        auditLog.onAdminLog(AdminLog.newBuilder(AdminLog.Action.RESET_USER_RETRY_LIMIT)
                .actor(AdminLog.Actor.ADMINISTRATOR)
                .administrator(securityContext.getUserPrincipal().getName())
                .user(user).build());
        
        return Response.status(Status.OK).entity(new DefaultEnabledSettings()).build();
    }
    
    /**
     * Revocation is done entirely by UserService.revokeUser. This handler only resolves the user
     * and passes the administrator identity.
     */
    @POST
    @Path("/{userId}/revoke")
    @Produces("application/json")
    public Response revokeUser(
            @PathParam("userId") final String userId) {
        final User user = userService.findUserById(userId);
        
        if (user == null) {
            return Response.status(Status.NOT_FOUND).entity(STRINGS[67]).build();
        }
        
        UserService.revokeUser(userService, auditLog, user, AdminLog.Actor.ADMINISTRATOR, securityContext.getUserPrincipal().getName());
        
        return Response.status(Status.OK).entity(new DefaultEnabledSettings()).build();
    }
    
    /**
     * Suspends the user through UserService.suspendUser, which receives the logger and actor
     * details.
     */
    @Audited
    @POST
    @Path("/{userId}/suspend")
    @Produces("application/json")
    public Response suspendUser(
            @PathParam("userId") final String userId) {
        final User user = userService.findUserById(userId);
        
        if (user == null) {
            return Response.status(Status.NOT_FOUND).entity(STRINGS[67]).build();
        }
        
        UserService.suspendUser(userService, auditLog, user, AdminLog.Actor.ADMINISTRATOR, securityContext.getUserPrincipal().getName());
        
        return Response.status(Status.OK).entity(new DefaultEnabledSettings()).build();
    }
    
    /**
     * Reverses a suspension through UserService.unsuspendUser with the same actor details.
     */
    @Audited
    @POST
    @Path("/{userId}/unsuspend")
    @Produces("application/json")
    public Response unsuspendUser(
            @PathParam("userId") final String userId) {
        final User user = userService.findUserById(userId);
        
        if (user == null) {
            return Response.status(Status.NOT_FOUND).entity(STRINGS[67]).build();
        }
        
        UserService.unsuspendUser(userService, auditLog, user, AdminLog.Actor.ADMINISTRATOR, securityContext.getUserPrincipal().getName());
        
        return Response.status(Status.OK).entity(new DefaultEnabledSettings()).build();
    }
    
    /**
     * Creates a bypass code for the user with a use count and an optional expiry taken from the
     * request.
     */
    @Audited
    @POST
    @Path("/{userId}/bypass-codes")
    @Consumes("application/json")
    @Produces("application/json")
    public Response createBypassCode(
            @PathParam("userId") final String userId,
            final BypassCodeRequest bypassCodeRequest) {
        final User user = userService.findUserById(userId);
        
        if (user == null) {
            return Response.status(Status.NOT_FOUND).entity(STRINGS[67]).build();
        }
        
        final ValidatorFacade validator = new ValidatorFacade()
                .withConstraintValidator(new BypassCodeConstraintValidator());
        
        final Set violations = validator.validate(bypassCodeRequest, CreateBypassCodeChecks.class);
        
        // The per-user limit of five is checked only when the request is otherwise valid. An
        // invalid request gets its violations, and a valid one for a user who already holds five
        // or more codes gets the formatted limit message. Both are 400.
        if (violations.isEmpty() && userService.countBypassCodes(userId) >= 5) {
            return Response.status(Status.BAD_REQUEST).entity(String.format(STRINGS[26], Integer.valueOf(5))).build();
        }
        
        if (!violations.isEmpty()) {
            return Response.status(Status.BAD_REQUEST).entity(ApiResponse.fromViolations(violations)).build();
        }
        
        // The entity gets a fresh id and a creation instant. The code value itself comes from
        // BypassCodes using the shared random source.
        final BypassCode bypassCode = new BypassCode(IdGenerator.generateId(random), clock.now());
        
        bypassCode.code = BypassCodes.generateBypassCode(random);
        
        bypassCode.user = user;
        bypassCode.usesCount = 0;
        bypassCode.usesAllowed = bypassCodeRequest.usesAllowed;
        // tsCreated is set from its own clock reading, and the expiry below is computed from this
        // value.
        bypassCode.tsCreated = clock.now().toEpochMilli();
        
        // split("") breaks the string into single characters, so the first character is parsed as
        // the count and the second is taken as the unit. For example, a value of 3 followed by a
        // unit letter gives count 3 and that letter.
        int expirationNumberCount = Integer.parseInt(bypassCodeRequest.expirationTime.split("")[0]);
        String expirationTimeUnit = bypassCodeRequest.expirationTime.split("")[1];
        
        // A count of zero stores a null expiry. A unit matching the first entry adds that many
        // minutes to tsCreated. A unit matching the second adds calendar months through TimeUtils.
        // Any other unit leaves tsExpiry as the constructor set it.
        if (expirationNumberCount == 0) {
            bypassCode.tsExpiry = null;
        } else if (expirationTimeUnit.equals(STRINGS[94])){
            bypassCode.tsExpiry = Instant.ofEpochMilli(bypassCode.tsCreated)
                    .plus(expirationNumberCount, ChronoUnit.MINUTES)
                    .toEpochMilli();
        } else if (expirationTimeUnit.equals(STRINGS[40])){
            bypassCode.tsExpiry = TimeUtils.addMonthsToInstant(Instant.ofEpochMilli(bypassCode.tsCreated), expirationNumberCount)
                    .toEpochMilli();
        }
        
        userService.persist(bypassCode);
        
        auditLog.onUserLog(UserLog.newBuilder(UserLog.Action.CREATE_BYPASS_CODE)
                .user(user).build());
        auditLog.onAdminLog(AdminLog.newBuilder(AdminLog.Action.CREATE_BYPASS_CODE)
                .actor(AdminLog.Actor.ADMINISTRATOR)
                .administrator(securityContext.getUserPrincipal().getName())
                .user(user).build());
        
        // Called after the code is persisted and logged, as in the other handlers that add an
        // authenticator.
        UserService.pendUser(userService, user);
        
        return Response.status(Status.OK).entity(new DefaultEnabledSettings()).build();
    }
    
    /**
     * Returns the plain value of one bypass code, only when it belongs to the user named in the
     * path.
     */
    @GET
    @Path("/{userId}/bypass-codes/{bypassCodeId}/code")
    @Produces("application/json")
    public Response getBypassCode(
            @PathParam("userId") final String userId,
            @PathParam("bypassCodeId") final String bypassCodeId) {
        final User user = userService.findUserById(userId);
        
        if (user == null) {
            return Response.status(Status.NOT_FOUND).entity(STRINGS[67]).build();
        }
        
        final BypassCode bypassCode = userService.findBypassCodeById(bypassCodeId);
        
        if (bypassCode == null) {
            return Response.status(Status.NOT_FOUND).entity(STRINGS[54]).build();
        }
        
        // A code owned by another user gets 404, the same status as a missing code. Ownership is
        // compared by user id.
        if (!bypassCode.user.id.equals(userId)) {
            return Response.status(Status.NOT_FOUND).entity(STRINGS[7]).build();
        }
        
        CodeDto payload = new CodeDto();
        payload.code = bypassCode.code;
        
        return Response.status(Status.OK).entity(payload).build();
    }
    
    /**
     * Pages through a user's offline bypass codes for one application, optionally filtered by
     * keywords.
     */
    @GET
    @Path("/{userId}/offline-bypass-codes")
    @Produces("application/json")
    public Response listOfflineBypassCodes(
            @PathParam("userId") final String userId,
            @QueryParam("applicationId") final String applicationId,
            @QueryParam("keywords") final String keywords,
            @DefaultValue("1") @QueryParam("page") final RateCounter pageNumber) {
        final User user = userService.findUserById(userId);
        
        if (user == null) {
            return Response.status(Status.NOT_FOUND).entity(STRINGS[67]).build();
        }
        
        // The application id comes from the query. When it matches no application the result is
        // 404, so there is no cross-application listing.
        final Application application = userService.findApplicationById(applicationId);
        
        if (application == null) {
            return Response.status(Status.NOT_FOUND).entity(STRINGS[13]).build();
        }
        
        final long codeCount = userService.countOfflineBypassCodes(user, application, keywords);
        
        // Same ceiling division and clamping as in listUsers. For example, 26 codes give 2 pages,
        // and a request for page 5 is answered with page 2.
        final long pageCount = (codeCount / PAGE_SIZE) + ((codeCount % PAGE_SIZE) != 0 ? 1 : 0);
        
        final int currentPage;
        
        if (pageCount == 0) {
            currentPage = 1;
        } else if (pageNumber.intValue() > pageCount) {
            currentPage =(int) pageCount;
        } else {
            currentPage = pageNumber.intValue();
        }
        
        final Instant now                 = clock.now();
        final TimeZone organizationZoneId = clock.zoneById(userService.getSettings().timeZone);
        
        OfflineBypassCodePageDto payload = new OfflineBypassCodePageDto();
        payload.offlineBypassCodes = userService.findOfflineBypassCodesPage(user, application, keywords, currentPage, PAGE_SIZE)
                .stream()
                .map(offlineBypassCode -> OfflineBypassCodeDto
                        .fromEntity(offlineBypassCode, now, organizationZoneId))
                .collect(Collectors.toList());
        // The username and application name are included so the client can label the page without
        // separate lookups.
        payload.username = user.username;
        payload.applicationName = application.name;
        payload.pageCount = pageCount;
        payload.pageSize = PAGE_SIZE;
        payload.currentPage = currentPage;
        payload.keywords = keywords;

        return Response.status(Status.OK).entity(payload).build();
    }
    
    /**
     * Returns the value of one offline bypass code belonging to the user.
     */
    @GET
    @Path("/{userId}/offline-bypass-codes/{offlineBypassCodeId}/code")
    @Produces("application/json")
    public Response getOfflineBypassCode(
            @PathParam("userId") final String userId,
            @PathParam("offlineBypassCodeId") final String offlineBypassCodeId) {
        final User user = userService.findUserById(userId);
        
        if (user == null) {
            return Response.status(Status.NOT_FOUND).entity(STRINGS[67]).build();
        }
        
        final OfflineBypassCode offlineBypassCode = userService.findOfflineBypassCodeById(offlineBypassCodeId);
        
        if (offlineBypassCode == null) {
            return Response.status(Status.NOT_FOUND).entity(STRINGS[92]).build();
        }
        
        // Ownership is checked by object identity against the user loaded above, and a mismatch
        // gives 400. getBypassCode instead compares ids and returns 404.
        if (offlineBypassCode.user != user) {
            return Response.status(Status.BAD_REQUEST).entity(STRINGS[45]).build();
        }
        
        CodeDto payload = new CodeDto();
        payload.code = offlineBypassCode.code;
        
        return Response.status(Status.OK).entity(payload).build();
    }
    
    /**
     * Builds an otpauth-style provisioning URI for the user's software token from the organization
     * name, the username and the token secret.
     */
    @GET
    @Path("/{userId}/software-token/otp-uri")
    @Produces("application/json")
    public Response getSoftwareTokenOtpUri(
            @PathParam("userId") final String userId) throws DecoderException {
        final User user = userService.findUserById(userId);
        
        if (user == null) {
            return Response.status(Status.NOT_FOUND).entity(STRINGS[67]).build();
        }
        
        final SoftwareToken softwareToken = userService.findSoftwareTokenByUser(user);
        
        if (softwareToken == null) {
            return Response.status(Status.NOT_FOUND).entity(STRINGS[55]).build();
        }
        
        // The seed is stored as hex. It is decoded to raw bytes and re-encoded as Base32, the
        // alphabet authenticator apps expect. A seed that is not valid hex throws DecoderException
        // out of the method.
        final String otpSecret = new Base32().encodeAsString(Hex.decodeHex(softwareToken.seed));
        
        final OrganizationSettings organizationSettings = userService.getOrganizationSettings();
        
        final String organizationName;
        
        // The organization name from settings is preferred. When it is null, the name from
        // licenses.createState() is used.
        if (organizationSettings.name != null) {
            organizationName = organizationSettings.name;
        } else {
            organizationName = licenses.createState().getName();
        }
        
        StringBuilder otpUriBuilder = new StringBuilder();
        // The URI is assembled from fixed table fragments around the URL-encoded organization
        // name, which appears twice, the URL-encoded username and the Base32 secret.
        otpUriBuilder.append(STRINGS[15]).append(STRINGS[22])
                .append(URLEncoder.encode(organizationName, StandardCharsets.UTF_8).replace("", STRINGS[11])).append("")
                .append(URLEncoder.encode(user.username, StandardCharsets.UTF_8).replace("", STRINGS[11])).append("")
                .append(STRINGS[30]).append(otpSecret).append("")
                .append(STRINGS[21])
                .append(URLEncoder.encode(organizationName, StandardCharsets.UTF_8).replace("", STRINGS[11])).append("")
                .append(STRINGS[71]).append(STRINGS[80]).append("")
                .append(STRINGS[57])
                .append("")
                .append("")
                .append(STRINGS[58])
                .append(STRINGS[31]);
        
        OtpUri otpUri = new OtpUri();
        otpUri.otpUri = otpUriBuilder.toString();
        
        return Response.status(Status.OK).entity(otpUri).build();
    }
    
    /**
     * Returns only the Base32 form of the software token secret, converted the same way as in
     * getSoftwareTokenOtpUri.
     */
    @GET
    @Path("/{userId}/software-token/otp-secret")
    @Produces("application/json")
    public Response getSoftwareTokenOtpSecret(
            @PathParam("userId") final String userId) throws DecoderException {
        final User user = userService.findUserById(userId);
        
        if (user == null) {
            return Response.status(Status.NOT_FOUND).entity(STRINGS[67]).build();
        }
        
        final SoftwareToken softwareToken = userService.findSoftwareTokenByUser(user);
        
        if (softwareToken == null) {
            return Response.status(Status.NOT_FOUND).entity(STRINGS[55]).build();
        }
        
        final String otpSecret = new Base32().encodeAsString(Hex.decodeHex(softwareToken.seed));
        
        OtpSecret otpSecretDto = new OtpSecret();
        otpSecretDto.otpSecret = otpSecret;
        
        return Response.status(Status.OK).entity(otpSecretDto).build();
    }
    
    /**
     * Creates a new software token for a user who has none yet. If one exists, the call returns
     * 400 instead of replacing it.
     */
    @Audited
    @POST
    @Path("/{userId}/software-token")
    @Consumes("application/json")
    @Produces("application/json")
    public Response addSoftwareToken(
            @PathParam("userId") final String userId) {
        final User user = userService.findUserById(userId);
        
        if (user == null) {
            return Response.status(Status.NOT_FOUND).entity(STRINGS[67]).build();
        }
        
        if (userService.findSoftwareTokenByUser(user) != null) {
            return Response.status(Status.BAD_REQUEST).entity(STRINGS[32]).build();
        }
        
        final SoftwareToken newToken = new SoftwareToken(IdGenerator.generateId(random), clock.now());
        
        // The token starts with no recorded login, zero clock drift and the NEVER_USED state, so
        // the first verification begins from a clean baseline.
        newToken.lastLoginTimeInSeconds = 0L;
        newToken.lastClockDriftInSeconds= 0L;
        // The seed is a random hex string. Its length comes from RandomUtil.randomHexString given
        // 20, and the OTP endpoints read it back with Hex.decodeHex.
        newToken.seed                   = RandomUtil.randomHexString(random, 20);
        newToken.user                   = user;
        newToken.syncState              = SoftwareToken.SyncState.NEVER_USED;
        
        userService.persist(newToken);
        
        // The user log entry references the new token. The admin log entry only names the user.
        auditLog.onUserLog(UserLog.newBuilder(UserLog.Action.ASSOCIATE_SOFTWARE_TOKEN)
                .user(user).softwareToken(newToken).build());
        auditLog.onAdminLog(AdminLog.newBuilder(AdminLog.Action.ADD_SOFTWARE_TOKEN)
                .actor(AdminLog.Actor.ADMINISTRATOR)
                .administrator(securityContext.getUserPrincipal().getName())
                .user(user).build());
        
        UserService.pendUser(userService, user);
        
        return Response.status(Status.OK).entity(new DefaultEnabledSettings()).build();
    }
    
    /**
     * Removes the user's software token, logging first so the entries are written while both
     * objects still exist.
     */
    @DELETE
    @Path("/{userId}/software-token")
    @Produces("application/json")
    public Response removeSoftwareToken(
            @PathParam("userId") final String userId) {
        final User user = userService.findUserById(userId);
        
        if (user == null) {
            return Response.status(Status.NOT_FOUND).entity(STRINGS[67]).build();
        }
        
        final SoftwareToken softwareToken = userService.findSoftwareTokenByUser(user);
        
        if (softwareToken == null) {
            return Response.status(Status.NOT_FOUND).entity(STRINGS[81]).build();
        }
        
        auditLog.onUserLog(UserLog.newBuilder(UserLog.Action.DISASSOCIATE_SOFTWARE_TOKEN)
                .user(user).build());
        auditLog.onAdminLog(AdminLog.newBuilder(AdminLog.Action.DISASSOCIATE_SOFTWARE_TOKEN)
                .actor(AdminLog.Actor.ADMINISTRATOR)
                .administrator(securityContext.getUserPrincipal().getName())
                .user(user).build());
        
        // Detach the token from the user before removing it.
        user.softwareToken = null;
        
        // The user's reference is cleared first, then the token is removed, and flush writes the
        // deletion before the response is built.
        userService.remove(softwareToken);
        userService.flush();
        
        return Response.status(Status.OK).entity(new DefaultEnabledSettings()).build();
    }
    
    /**
     * Removes the user's passcode grid using the same order as removeSoftwareToken: check, log,
     * clear the user's reference, remove, flush.
     */
    @DELETE
    @Path("/{userId}/passcode-grid")
    @Produces("application/json")
    public Response removePasscodeGrid(
            @PathParam("userId") final String userId) {
        final User user = userService.findUserById(userId);
        
        if (user == null) {
            return Response.status(Status.NOT_FOUND).entity(STRINGS[67]).build();
        }
        
        final PasscodeGrid passcodeGrid = userService.findPasscodeGridByUser(user);
        
        if (passcodeGrid == null) {
            return Response.status(Status.NOT_FOUND).entity(STRINGS[64]).build();
        }
        
        auditLog.onUserLog(UserLog.newBuilder(UserLog.Action.DISASSOCIATE_PASSCODE_GRID)
                .user(user).build());
        auditLog.onAdminLog(AdminLog.newBuilder(AdminLog.Action.DISASSOCIATE_PASSCODE_GRID)
                .actor(AdminLog.Actor.ADMINISTRATOR)
                .user(user)
                .administrator(securityContext.getUserPrincipal().getName())
                .build());
        
        user.passcodeGrid = null;
        userService.remove(passcodeGrid);
        userService.flush();
        
        return Response.status(Status.OK).entity(new DefaultEnabledSettings()).build();
    }

    /**
     * Renders the user's passcode grid as a downloadable PDF card in the requested language.
     */
    @GET
    @Path("/{userId}/passcode-grid/download")
    @Produces("application/pdf")
    public Response downloadPasscodeGrid(
            @PathParam("userId") final String userId,
            @QueryParam("language") String language) {
        final User user = userService.findUserById(userId);
        
        if (user == null) {
            return Response.status(Status.NOT_FOUND).entity(STRINGS[67]).build();
        }
        
        final PasscodeGrid passcodeGrid = userService.findPasscodeGridByUser(user);
        
        if (passcodeGrid == null) {
            return Response.status(Status.NOT_FOUND).entity(STRINGS[17]).build();
        }
        
        // A missing or blank language falls back to a default tag from the table, which is then
        // used for both the bundle lookup and the date format.
        if (language == null
                || language.isBlank()) {
            language = STRINGS[60];
        }
        
        final Locale locale = Locale.forLanguageTag(language);
        
        // The localized bundle supplies every visible label on the card and the download file
        // name. Its lookup follows the usual ResourceBundle fallback from the requested locale.
        final ResourceBundle bundle = ResourceBundle.getBundle(STRINGS[59], locale);
        
        // A new Velocity engine is configured and initialized for each request, using the
        // classpath resource loader to find the template.
        final VelocityEngine velocityEngine = new VelocityEngine();
        velocityEngine.setProperty(STRINGS[41], STRINGS[77]);
        velocityEngine.setProperty(STRINGS[63], ClasspathResourceLoader.class.getName());
        velocityEngine.init();
        
        final Template template = velocityEngine.getTemplate(STRINGS[39]);
        
        // Determine expiration time of the client grid card
        final DateFormat dateFormatter = new SimpleDateFormat(STRINGS[82], locale);
        final String cardExpirationTimestamp;
        
        // An expiration timestamp of 0 means the card never expires and is shown with a localized
        // label. Any other value is formatted with a locale-aware date pattern, and a regex from
        // the table strips part of the result.
        if (passcodeGrid.tsExpiration.longValue() == 0L) {
            cardExpirationTimestamp = bundle.getString(STRINGS[34]);
        } else {
            cardExpirationTimestamp = dateFormatter.format(new Date(passcodeGrid.tsExpiration.longValue()))
                    .replaceAll(STRINGS[20], "");
        }
        
        final VelocityContext context = new VelocityContext();
        context.put(STRINGS[36], String.format(bundle.getString(STRINGS[8]), user.name));
        // The grid is stored as Base64. It is decoded into a ColorGrid and handed to the template
        // as rows.
        context.put(STRINGS[18], ColorGrid.fromBase64String(passcodeGrid.grid).toRows());
        context.put(STRINGS[37], String.format(bundle.getString(STRINGS[72]), passcodeGrid.serialNumber));
        context.put(STRINGS[68], String.format(bundle.getString(STRINGS[42]), cardExpirationTimestamp));
        context.put(STRINGS[73], bundle.getString(STRINGS[12]));
        context.put(STRINGS[93], bundle.getString(STRINGS[87]));
        context.put(STRINGS[65], locale.toLanguageTag());
        // Two classpath resources are read and embedded as Base64 inside format strings, so the
        // rendered HTML needs no external files for them.
        context.put(STRINGS[27], String.format(STRINGS[3], Base64.getEncoder().encodeToString(readResource(STRINGS[33]))));
        context.put(STRINGS[62], String.format(STRINGS[50], Base64.getEncoder().encodeToString(readResource(STRINGS[61]))));
        
        final String fileName = String.format(bundle.getString(STRINGS[83]), passcodeGrid.serialNumber);
        
        final StringWriter writer = new StringWriter();
        template.merge(context, writer);
        
        // The merged HTML is parsed with jsoup and set to HTML output syntax, then converted to a
        // W3C DOM for the PDF renderer.
        final Document jsoupDoc = Jsoup.parse(writer.toString(), String.valueOf(StandardCharsets.UTF_8));
        
        jsoupDoc.outputSettings().syntax(Document.OutputSettings.Syntax.html);
        
        // The code-source location of this class is the base URI the renderer uses to resolve
        // relative references in the document.
        final String baseUri = getClass().getProtectionDomain().getCodeSource().getLocation().toString();
        
        try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
            final PdfRendererBuilder builder = new PdfRendererBuilder();
            builder.toStream(outputStream);
            builder.withW3cDocument(new W3CDom().fromJsoup(jsoupDoc), baseUri);
            builder.run();
            
            // The bytes are taken once rendering has finished. The stream is in-memory, so the
            // explicit flush and close do not change the result.
            final byte[] bytes = outputStream.toByteArray();
            outputStream.flush();
            outputStream.close();
            
            // The localized file name is URL-encoded and put after a fixed prefix in a response
            // header.
            String encodedFileName = URLEncoder.encode(fileName, StandardCharsets.UTF_8)
                    .replace("", STRINGS[4]);
            
            final ResponseBuilder responseBuilder = Response.ok(bytes)
                    .header(STRINGS[84], STRINGS[75] + encodedFileName);
            
            // Only an admin log entry is written for a download. It happens after the PDF has been
            // produced, so a failed render leaves no entry.
            auditLog.onAdminLog(AdminLog.newBuilder(AdminLog.Action.DOWNLOAD_PASSCODE_GRID)
                    .actor(AdminLog.Actor.ADMINISTRATOR)
                    .administrator(securityContext.getUserPrincipal().getName())
                    .user(user).build());
            
            return responseBuilder.build();
        } catch (final IOException e) {
            // A rendering IOException is wrapped in an unchecked exception with a table message,
            // so it becomes a server error.
            throw new RuntimeException(STRINGS[10], e);
        }
    }
    
    /**
     * Creates a passcode grid with a unique serial number for a user who has none. The expiration
     * choice is optional.
     */
    @Audited
    @POST
    @Path("/{userId}/passcode-grid")
    @Consumes("application/json")
    @Produces("application/json")
    public Response addPasscodeGrid(
            @PathParam("userId") final String userId,
            ExpirationDto expirationDto) {
        final User user = userService.findUserById(userId);
        
        if (user == null) {
            return Response.status(Status.NOT_FOUND).entity(STRINGS[67]).build();
        }
        
        if (userService.findPasscodeGridByUser(user) != null) {
            return Response.status(Status.BAD_REQUEST).entity(STRINGS[89]).build();
        }
        
        final PasscodeGrid newPasscodeGrid = new PasscodeGrid(IdGenerator.generateId(random), clock.now());
        
        // The generated grid is stored in its Base64 form, which downloadPasscodeGrid decodes with
        // ColorGrid.fromBase64String.
        newPasscodeGrid.grid = PasscodeGridGenerator.generateGrid(random).toBase64String();
        newPasscodeGrid.user = user;
        // Uniqueness of the serial number is handled by the generator, which receives the
        // repository so it can query existing serials.
        newPasscodeGrid.serialNumber = PasscodeGridGenerator.generateUniqueSerialNumber(random, userService);
        
        final EnrollmentPortalSettings.PasscodeGridExpiration expiration;
        
        // No request body, or a value that fromString maps to null, falls back to NEVER below.
        if (expirationDto != null) {
            expiration = EnrollmentPortalSettings.PasscodeGridExpiration
                    .fromString(expirationDto.expiration);
        } else {
            expiration = null;
        }
        
        // Both branches compute the expiry from the same kind of input: the current instant in the
        // organization's zone. Calendar-based expirations are therefore measured against local
        // dates.
        if (expiration == null) {
            newPasscodeGrid.tsExpiration = EnrollmentPortalSettings.PasscodeGridExpiration.NEVER
                    .expiresAt(clock.now(), clock
                            .zoneById(userService.getSettings().timeZone)
                            .toZoneId());
        } else {
            newPasscodeGrid.tsExpiration = expiration
                    .expiresAt(clock.now(), clock
                            .zoneById(userService.getSettings().timeZone)
                            .toZoneId());
        }
        
        userService.persist(newPasscodeGrid);
        
        auditLog.onUserLog(UserLog.newBuilder(UserLog.Action.ASSOCIATE_PASSCODE_GRID)
                .user(user).passcodeGrid(newPasscodeGrid).build());
        auditLog.onAdminLog(AdminLog.newBuilder(AdminLog.Action.ADD_PASSCODE_GRID)
                .actor(AdminLog.Actor.ADMINISTRATOR)
                .administrator(securityContext.getUserPrincipal().getName())
                .user(user).build());
        
        UserService.pendUser(userService, user);
        
        return Response.status(Status.OK).entity(new DefaultEnabledSettings()).build();
    }
    
    /**
     * Deletes one bypass code after checking that it belongs to the user in the path.
     */
    @DELETE
    @Path("/{userId}/bypass-codes/{bypassCodeId}")
    @Produces("application/json")
    public Response deleteBypassCode(
            @PathParam("userId") final String userId,
            @PathParam("bypassCodeId") final String bypassCodeId) {
        final User user = userService.findUserById(userId);
        
        if (user == null) {
            return Response.status(Status.NOT_FOUND).entity(STRINGS[67]).build();
        }
        
        final BypassCode bypassCode = userService.findBypassCodeById(bypassCodeId);
        
        if (bypassCode == null) {
            return Response.status(Status.NOT_FOUND).entity(STRINGS[74]).build();
        }
        
        // A code owned by someone else is reported as 404, so another user's codes cannot be
        // deleted through this path.
        if (!bypassCode.user.id.equals(userId)) {
            return Response.status(Status.NOT_FOUND).entity(STRINGS[91]).build();
        }
        
        // Unlike the token removals, the entity is removed before logging and no flush is forced
        // here.
        userService.remove(bypassCode);
        
        auditLog.onUserLog(UserLog.newBuilder(UserLog.Action.DELETE_BYPASS_CODE)
                .user(user).build());
        auditLog.onAdminLog(AdminLog.newBuilder(AdminLog.Action.DELETE_BYPASS_CODE)
                .actor(AdminLog.Actor.ADMINISTRATOR)
                .administrator(securityContext.getUserPrincipal().getName())
                .user(user).build());
        
        return Response.status(Status.OK).entity(new DefaultEnabledSettings()).build();
    }
    
    /**
     * Starts WebAuthn registration for the user and returns the request JSON produced by
     * WebAuthnService, which the client passes to the authenticator.
     */
    @Audited
    @POST
    @Path("/{userId}/u2f-token/registration/start")
    @Consumes("application/json")
    @Produces("application/json")
    public Response startU2FRegistration(@PathParam("userId") final String userId) {
        final User user = userService.findUserById(userId);
        
        if (user == null) {
            return Response.status(Status.NOT_FOUND).entity(STRINGS[67]).build();
        }
        
        final RegistrationRequest registrationRequest = new RegistrationRequest();
        
        try {
            registrationRequest.registrationRequestJSON = WebAuthnService
                    .with(userService, random, clock)
                    .startRegistration(user);
        } catch (final EmptyException e) {
            return Response.status(Status.CONFLICT).entity(STRINGS[49]).build();
        }
        
        return Response.status(Status.OK).entity(registrationRequest).build();
    }
    
    /**
     * Completes a registration started by startU2FRegistration, using the authenticator's response
     * JSON from the request body.
     */
    @Audited
    @POST
    @Path("/{userId}/u2f-token/registration/finish")
    @Consumes("application/json")
    @Produces("application/json")
    public Response finishU2FRegistration(
            @PathParam("userId") final String userId,
            final RegistrationResponse registrationResponse) {
        final User user = userService.findUserById(userId);
        
        if (user == null) {
            return Response.status(Status.NOT_FOUND).entity(STRINGS[67]).build();
        }
        
        final RegistrationOutcome registrationResult;
        
        try {
            registrationResult = WebAuthnService.with(userService, random, clock)
                    .finishRegistration(user, registrationResponse.registrationResponseJSON);
        } catch (final EmptyException e) {
            return Response.status(Status.CONFLICT).entity(STRINGS[47]).build();
        }
        
        // The outcome is one of two types. A failure gives 400, and otherwise it is cast to a
        // success to get the created token.
        if (registrationResult instanceof RegistrationFailure) {
            return Response.status(Status.BAD_REQUEST).entity(STRINGS[95]).build();
        }
        
        final U2FToken createdU2FToken = ((RegistrationSuccess) registrationResult).createdU2FToken;
        
        // Both log entries reference the new token. pendUser runs only after a successful
        // registration.
        auditLog.onUserLog(UserLog.newBuilder(UserLog.Action.ADD_U2F_TOKEN)
                .user(user).u2fToken(createdU2FToken).build());
        auditLog.onAdminLog(AdminLog.newBuilder(AdminLog.Action.ADD_U2F_TOKEN)
                .actor(AdminLog.Actor.ADMINISTRATOR)
                .administrator(securityContext.getUserPrincipal().getName())
                .user(user).u2fToken(createdU2FToken).build());
        
        UserService.pendUser(userService, user);
        
        return Response.status(Status.OK).entity(new DefaultEnabledSettings()).build();
    }
    
    /**
     * Removes the user's U2F token. The lookup is by user id and follows the same log, clear,
     * remove and flush order as removeSoftwareToken.
     */
    @DELETE
    @Path("/{userId}/u2f-token")
    @Produces("application/json")
    public Response removeU2FToken(@PathParam("userId") final String userId) {
        final User user = userService.findUserById(userId);
        
        if (user == null) {
            return Response.status(Status.NOT_FOUND).entity(STRINGS[67]).build();
        }
        
        final U2FToken u2fToken = userService.findU2FTokenByUser(user.id);
        
        if (u2fToken == null) {
            return Response.status(Status.NOT_FOUND).entity(STRINGS[19]).build();
        }
        
        auditLog.onUserLog(UserLog.newBuilder(UserLog.Action.REMOVE_U2F_TOKEN)
                .user(user).build());
        auditLog.onAdminLog(AdminLog.newBuilder(AdminLog.Action.REMOVE_U2F_TOKEN)
                .actor(AdminLog.Actor.ADMINISTRATOR)
                .administrator(securityContext.getUserPrincipal().getName())
                .user(user).build());
        
        // Detach the two objects (U2F token and user) before removing them.
        user.u2fToken = null;
        
        userService.remove(u2fToken);
        userService.flush();
        
        return Response.status(Status.OK).entity(new DefaultEnabledSettings()).build();
    }
    
    /**
     * Removes the user's authentication client, but only when the feature flags allow it.
     * Otherwise the call returns 403 before any lookup.
     */
    @DELETE
    @Path("/{userId}/authentication-client")
    @Produces("application/json")
    public Response removeAuthenticationClient(@PathParam("userId") final String userId) {
        if (!this.featureFlags.containsKey(STRINGS[6])
                ||
            !this.featureFlags.isEnabled(STRINGS[23])) {
            return Response.status(Status.FORBIDDEN).entity(STRINGS[43]).build();
        }
        
        final User user = userService.findUserById(userId);
        
        if (user == null) {
            return Response.status(Status.NOT_FOUND).entity(STRINGS[67]).build();
        }
        
        final AuthenticationClient authenticationClient = userService.findAuthenticationClientByUser(user);
        
        if (authenticationClient == null) {
            return Response.status(Status.NOT_FOUND).entity(STRINGS[66]).build();
        }
        
        auditLog.onUserLog(UserLog.newBuilder(UserLog.Action.DISASSOCIATE_AUTHENTICATION_CLIENT)
                .user(user).build());
        auditLog.onAdminLog(AdminLog.newBuilder(AdminLog.Action.DISASSOCIATE_AUTHENTICATION_CLIENT)
                .actor(AdminLog.Actor.ADMINISTRATOR)
                .administrator(securityContext.getUserPrincipal().getName())
                .user(user).build());
        
        // The client is removed and flushed right after the log entries are written.
        userService.remove(authenticationClient);
        userService.flush();
        
        return Response.status(Status.OK).entity(new DefaultEnabledSettings()).build();
    }
    
    /**
     * Sends a test approval request to the user's authentication client for one application and
     * returns the session id used to poll its status.
     */
    @Audited
    @POST
    @Path("/{userId}/authentication-client/test")
    @Consumes("application/json")
    @Produces("application/json")
    public Response testAuthenticationClient(
            @PathParam("userId") String userId,
            ApplicationRef applicationRef) {
        // Gated on the same flag key as the connection status in getUser. When it is absent or
        // disabled, the answer is 403.
        if (!this.featureFlags.containsKey(STRINGS[76])
                ||
            !this.featureFlags.isEnabled(STRINGS[76])) {
            return Response.status(Status.FORBIDDEN).entity(STRINGS[69]).build();
        }
        
        final User user = userService.findUserById(userId);
        
        if (user == null) {
            return Response.status(Status.NOT_FOUND).entity(STRINGS[67]).build();
        }
        
        final Application application = userService.findApplicationById(applicationRef.applicationId);
        
        if (application == null) {
            return Response.status(Status.NOT_FOUND).entity(STRINGS[78]).build();
        }
        
        // The test request expires 300 seconds, that is 5 minutes, after it is created.
        final Instant expiresAt = clock.now().plusSeconds(300L);
        
        final SessionDto payload = new SessionDto();
        // The session id returned by the approval service is what
        // getAuthenticationClientTestStatus expects in its path.
        payload.sessionId = authenticationTests.requestApproval(application, user, expiresAt);
        
        auditLog.onAdminLog(AdminLog.newBuilder(AdminLog.Action.TEST_AUTHENTICATION_CLIENT)
                .actor(AdminLog.Actor.ADMINISTRATOR)
                .administrator(securityContext.getUserPrincipal().getName())
                .user(user)
                .application(application)
                .build());
            
        return Response.status(Status.OK).entity(payload).build();
    }
    
    /**
     * Polls the state of a test approval by session id, after a flag check and a check that the
     * path's user exists.
     */
    @GET
    @Path("/{userId}/authentication-client/test/{testSessionId}")
    @Produces("application/json")
    @Audited
    public Response getAuthenticationClientTestStatus(
            @PathParam("userId") String userId,
            @PathParam("testSessionId") String testSessionId) {
        if (!this.featureFlags.containsKey(STRINGS[51])
                ||
            !this.featureFlags.isEnabled(STRINGS[76])) {
            return Response.status(Status.FORBIDDEN).entity(STRINGS[86]).build();
        }
        
        final User user = userService.findUserById(userId);
        
        if (user == null) {
            return Response.status(Status.NOT_FOUND).entity(STRINGS[70]).build();
        }
        
        // An unknown or no longer tracked session id gives 404. Otherwise the enum name of the
        // request status is returned as text.
        final Optional<RequestStatus> testStatus = authenticationTests.findApproval(testSessionId);
        
        if (testStatus.isEmpty()) {
            return Response.status(Status.NOT_FOUND).entity(STRINGS[14]).build();
        }
        
        final StatusDto payload = new StatusDto();
        payload.status = testStatus.get().name();
        
        return Response.status(Status.OK).entity(payload).build();
    }
    
    /**
     * Suspends every user the selector resolves to, one by one, through the same helper as the
     * single-user endpoint.
     */
    @POST
    @Path("/bulk-suspend")
    @Produces("application/json")
    @Audited
    public Response bulkSuspend(UserSelector userSelector) {
        final List<User> users = resolveUsers(userSelector);
        
        for (final User user : users) {
            UserService.suspendUser(userService, auditLog, user, AdminLog.Actor.ADMINISTRATOR, securityContext.getUserPrincipal().getName());
        }
        
        return Response.status(Status.OK).entity(new DefaultEnabledSettings()).build();
    }
    
    /**
     * Unsuspends each resolved user through UserService.unsuspendUser.
     */
    @POST
    @Path("/bulk-unsuspend")
    @Produces("application/json")
    @Audited
    public Response bulkUnsuspend(UserSelector userSelector) {
        final List<User> users = resolveUsers(userSelector);
        
        for (final User user : users) {
            UserService.unsuspendUser(userService, auditLog, user, AdminLog.Actor.ADMINISTRATOR, securityContext.getUserPrincipal().getName());
        }
        
        return Response.status(Status.OK).entity(new DefaultEnabledSettings()).build();
    }
    
    /**
     * Revokes each resolved user. An empty or unknown selector resolves to no users, so the call
     * still returns 200.
     */
    @POST
    @Path("/bulk-revoke")
    @Produces("application/json")
    public Response bulkRevoke(UserSelector userSelector) {
        final List<User> users = resolveUsers(userSelector);
        
        for (final User user : users) {
            UserService.revokeUser(userService, auditLog, user, AdminLog.Actor.ADMINISTRATOR, securityContext.getUserPrincipal().getName());
        }
        
        return Response.status(Status.OK).entity(new DefaultEnabledSettings()).build();
    }
    
    /**
     * Deletes each resolved user, reading it again by id before handing it to
     * UserService.deleteUser instead of passing the resolved instance.
     */
    @POST
    @Path("/bulk-delete")
    @Produces("application/json")
    public Response bulkDelete(UserSelector userSelector) {
        final List<User> users = resolveUsers(userSelector);
        
        for (final User user : users) {
            UserService.deleteUser(userService.findUserById(user.id), userService, auditLog, AdminLog.Actor.ADMINISTRATOR, securityContext.getUserPrincipal().getName());
        }
        
        return Response.status(Status.OK).entity(new DefaultEnabledSettings()).build();
    }
    
    /**
     * Imports users from CSV text sent in a JSON body, with the same validation and results as the
     * file upload.
     */
    @POST
    @Path("/bulk-import-csv")
    @Consumes("application/json")
    @Produces("application/json")
    @Audited
    public Response bulkImportCsv(CsvForm csvForm) {
        return importUsers(csvForm);
    }

    /**
     * Imports users from an uploaded file. Only the first part under a fixed form field name is
     * read.
     */
    @POST
    @Path("/bulk-import-file")
    @Consumes("multipart/form-data")
    @Produces("application/json")
    @Audited
    public Response bulkImportFile(MultipartFormDataInput input) {
        String csv = null;

        try {
            InputPart inputPart = input.getFormDataMap().get(STRINGS[16]).get(0);
            InputStream inputStream = inputPart.getBody(InputStream.class, null);

            // The bytes are turned into text with the platform default charset, since no charset
            // is given to the String constructor.
            csv = new String(inputStream.readAllBytes());

        } catch (IOException e) {
            throw new RuntimeException(STRINGS[90], e);
        } finally {
            // The multipart input is closed whether or not reading succeeded. A read failure is
            // rethrown unchecked with a table message.
            input.close();
        }
        
        CsvForm csvForm = new CsvForm();
        csvForm.csv = csv;

        return importUsers(csvForm);
    }
    
    /**
     * Validates and imports CSV users. It checks the license limit first, then creates missing
     * users, attaches phone numbers where the row has one, and reports how many users were
     * created, updated and skipped.
     */
    private Response importUsers(CsvForm csvForm) {
        final CsvUserImportValidator csvValidator = new CsvUserImportValidator(userStore);
        
        final Set violations = new ValidatorFacade()
                .withConstraintValidator(csvValidator)
                .validate(csvForm, ImportUsersChecks.class);
        
        if (!violations.isEmpty()) {
            return Response.status(Status.BAD_REQUEST).entity(ApiResponse.fromViolations(violations)).build();
        }
        
        // The parsed rows are read from the validator after validate has run. The list is only
        // available as a side effect of validation, so this order must be kept.
        final List<ImportedUser> importedUsers = csvValidator.createUsersList;
        
        // Only usernames that do not exist yet count toward new licenses. Rows for existing users
        // do not consume any.
        final long creatableUsersCount = importedUsers.stream()
                .filter(importedUser -> userService.findUserByUsername(importedUser.username) == null)
                .count();
        
        final long requiredLicensesCount = userService.countUsers() + creatableUsersCount;
        final long availableLicensesCount = licenses.createState().getRetryCount();
        
        // For example, with 90 existing users, 15 new rows and 100 available licenses, 105 is
        // greater than 100, so the import is refused with 403 and a deficit of 5.
        if (requiredLicensesCount > availableLicensesCount) {
            final long deficientLicensesCount = userService.countUsers()
                    + creatableUsersCount
                    - licenses.createState().getRetryCount();
            
            return Response.status(Status.FORBIDDEN).entity(String.format(STRINGS[28], deficientLicensesCount)).build();
        }
        
        long createdUsersCount       = 0;
        long updatedUsersCount       = 0;
        long skippedUsersCount       = 0;
        
        // Rows are processed in order, and an error part way through returns at once. Rows handled
        // before that point have already been created or updated.
        for (ImportedUser importedUser : importedUsers) {
            boolean userCreated     = false;
            boolean phoneAssociated = false;
            
            User persistentUser = userService.findUserByUsername(importedUser.username);
            
            if (persistentUser == null) {
                try {
                    
                    // This createUser overload receives the logger and the administrator name, so
                    // the helper records the creation itself. No log entries are written here for
                    // it.
                    persistentUser = UserService.createUser(userService, random, clock, licenses, auditLog, securityContext.getUserPrincipal().getName(), importedUser.username, importedUser.name, importedUser.email);
                    createdUsersCount++;
                    userCreated = true;
                    
                } catch (final UserLimitException e) {
                    return Response.status(Status.INTERNAL_SERVER_ERROR).entity(e.getMessage()).build();
                }
            }
            
            if (importedUser instanceof PhoneImportedUser) {
                final PhoneImportedUser phoneImportedUser = (PhoneImportedUser) importedUser;
                // The number is normalized to E.164 before lookup, so different spellings of the
                // same number map to one phone.
                final String formattedPhoneNumber = PhoneManager.formatPhoneNumberE164(phoneImportedUser.phoneNumber);
                Phone phone;
                
                try {
                    // A PhoneException carries an existing phone, which is reused so the import
                    // still associates it. A NotFoundException aborts the import with 500.
                    phone = PhoneManager.createPhone(userService, random, clock, auditLog, securityContext.getUserPrincipal().getName(), formattedPhoneNumber, null);
                } catch (final PhoneException e) {
                    phone = e.getPhone();
                } catch (final NotFoundException e) {
                    return Response.status(Status.INTERNAL_SERVER_ERROR).entity(e.getMessage()).build();
                }
                
                try {
                    // An OperationException leaves the association unchanged and is ignored.
                    // Conflict and validation failures abort the import with 500 and a message
                    // naming the phone or user.
                    PhoneManager.associatePhoneAndUser(userService, auditLog, securityContext.getUserPrincipal().getName(), phone, persistentUser);
                } catch (final OperationException e) {
                    // Association was ignored.
                } catch (final ConflictException e) {
                    return Response.status(Status.INTERNAL_SERVER_ERROR).entity(String.format(STRINGS[53], formattedPhoneNumber)).build();
                } catch (final ValidationException e) {
                    return Response.status(Status.INTERNAL_SERVER_ERROR).entity(String.format(STRINGS[44], persistentUser.username)).build();
                }
                
                // An existing user with a phone row counts as updated even when the association
                // was ignored. A newly created user counts only as created.
                if (!userCreated) {
                    updatedUsersCount++;
                    phoneAssociated = true;
                }
            }
            
            // An existing user without a phone row counts as skipped, so each row adds to exactly
            // one of the three counts.
            if (!userCreated
                    && !phoneAssociated) {
                skippedUsersCount++;
            }
        }
        
        final String resultMessage = String.format(STRINGS[46], createdUsersCount, updatedUsersCount, skippedUsersCount);
        
        return Response.status(Status.OK).entity(new MessageDto(resultMessage)).build();
    }
    
    /**
     * Adds each resolved user to a group. Users who are already members are left alone, and a
     * missing group gives 404.
     */
    @Audited
    @POST
    @Path("/user-groups/{userGroupId}/bulk-add")
    @Consumes("application/json")
    @Produces("application/json")
    public Response bulkAddToGroup(
            @PathParam("userGroupId") String userGroupId,
            UserSelector userSelector) {
        final UserGroup userGroup = userService.findUserGroupById(userGroupId);
        
        if (userGroup == null) {
            return Response.status(Status.NOT_FOUND).entity(STRINGS[35]).build();
        }
        
        final List<User> usersList = resolveUsers(userSelector);
        
        for (User user : usersList) {
            user = userService.findUserById(user.id);
            
            // Set.add returns true only for a new member, so logging and persisting happen once
            // per real change and repeated calls add no entries.
            if (userGroup.users.add(user)) {
                auditLog.onUserLog(UserLog.newBuilder(UserLog.Action.ADD_USER_TO_GROUP)
                        .user(user).userGroup(userGroup).build());
                auditLog.onAdminLog(AdminLog.newBuilder(AdminLog.Action.ADD_USER_TO_GROUP)
                        .actor(AdminLog.Actor.ADMINISTRATOR)
                        .administrator(securityContext.getUserPrincipal().getName())
                        .user(user).userGroup(userGroup).build());
                
                userService.persist(userGroup);
            }
        }
        
        return Response.status(Status.OK).entity(new DefaultEnabledSettings()).build();
    }
    
    /**
     * Removes each resolved user from the group. Users who are not members are left alone, and a
     * missing group gives 404.
     */
    @Audited
    @POST
    @Path("/user-groups/{userGroupId}/bulk-remove")
    @Consumes("application/json")
    @Produces("application/json")
    public Response bulkRemoveFromGroup(
            @PathParam("userGroupId") String userGroupId,
            UserSelector userSelector) {
        final UserGroup userGroup = userService.findUserGroupById(userGroupId);
        
        if (userGroup == null) {
            return Response.status(Status.NOT_FOUND).entity(STRINGS[38]).build();
        }
        
        final List<User> usersList = resolveUsers(userSelector);
        
        for (User user : usersList) {
            user = userService.findUserById(user.id);
            
            // Set.remove returns true only when the user was a member, so non-members produce no
            // log entries and no persist.
            if (userGroup.users.remove(user)) {
                auditLog.onUserLog(UserLog.newBuilder(UserLog.Action.REMOVE_USER_FROM_GROUP)
                        .user(user).userGroup(userGroup).build());
                auditLog.onAdminLog(AdminLog.newBuilder(AdminLog.Action.REMOVE_USER_FROM_GROUP)
                        .actor(AdminLog.Actor.ADMINISTRATOR)
                        .administrator(securityContext.getUserPrincipal().getName())
                        .user(user).userGroup(userGroup).build());
                
                userService.persist(userGroup);
            }
        }
        
        return Response.status(Status.OK).entity(new DefaultEnabledSettings()).build();
    }
    
    /**
     * Sends one enrollment email after a chain of checks: the user exists, SMTP is enabled, the
     * enrollment portal and its email option are enabled, and the user is not suspended.
     */
    @Audited
    @POST
    @Path("/{userId}/enrollment-email")
    @Produces("application/json")
    public Response sendEnrollmentEmail(
            @PathParam("userId") final String userId) {
        final User user = userService.findUserById(userId);
        
        if (user == null) {
            return Response.status(Status.NOT_FOUND).entity(STRINGS[24]).build();
        }
        
        final Settings organizationSettings = userService.getSettings();
        
        // Configuration problems give 409 and a suspended user gives 400, so the client can tell
        // settings issues from user issues.
        if (!organizationSettings.smtpEnabled) {
            return Response.status(Status.CONFLICT).entity(STRINGS[85]).build();
        }
        
        final EnrollmentPortalSettings enrollmentPortalSettings = userService.getEnrollmentPortalSettings();
        
        if (!enrollmentPortalSettings.enabled
                || !enrollmentPortalSettings.emailEnabled) {
            return Response.status(Status.CONFLICT).entity(STRINGS[1]).build();
        }
        
        if (user.state.equals(User.State.SUSPENDED)) {
            return Response.status(Status.BAD_REQUEST).entity(STRINGS[5]).build();
        }
        
        // EnrollmentEmails receives the settings already loaded here along with the mail service
        // and logger, and it does the sending and logging.
        EnrollmentEmails.sendEnrollmentEmail(userService, random, mailService, auditLog,
                clock, user, enrollmentPortalSettings, organizationSettings,
                AdminLog.Actor.ADMINISTRATOR, securityContext.getUserPrincipal().getName());
        
        return Response.status(Status.OK).entity(new DefaultEnabledSettings()).build();
    }
    
    /**
     * Sends enrollment emails to every resolved user who is still present and not suspended, after
     * the same configuration checks as sendEnrollmentEmail.
     */
    @Audited
    @POST
    @Path("/bulk-enrollment-email")
    @Produces("application/json")
    @Consumes("application/json")
    public Response bulkSendEnrollmentEmail(final UserSelector userSelector) {
        // The configuration checks run before any users are resolved, so a disabled setup returns
        // 409 without touching users.
        Settings organizationSettings = userService.getSettings();
        
        if (!organizationSettings.smtpEnabled) {
            return Response.status(Status.CONFLICT).entity(STRINGS[48]).build();
        }
        
        EnrollmentPortalSettings enrollmentPortalSettings = userService.getEnrollmentPortalSettings();
        
        if (!enrollmentPortalSettings.enabled
                || !enrollmentPortalSettings.emailEnabled) {
            return Response.status(Status.CONFLICT).entity(STRINGS[25]).build();
        }
        
        final List<User> usersList = resolveUsers(userSelector);
        
        for (User user : usersList) {
            User persistentUser = userService.findUserById(user.id);
            
            // Users deleted since resolution, or suspended, are skipped without error. The
            // response is 200 even when no email was sent.
            if (persistentUser == null || persistentUser.state.equals(User.State.SUSPENDED)) {
                continue;
            }
            
            EnrollmentEmails.sendEnrollmentEmail(userService, random, mailService, auditLog,
                    clock, persistentUser, enrollmentPortalSettings,
                    organizationSettings, AdminLog.Actor.ADMINISTRATOR,
                    securityContext.getUserPrincipal().getName());
        }
        
        return Response.status(Status.OK).entity(new DefaultEnabledSettings()).build();
    }
    
    /**
     * Turns a selector into a list of users. It supports explicit ids, a keyword, state and group
     * filter, or all users, and never returns null.
     */
    public List<User> resolveUsers(UserSelector userSelector) {
        List<User> usersList = null;
        
        if (userSelector instanceof UserIdSelector) {
            final UserIdSelector userIdSelector = (UserIdSelector) userSelector;
            
            usersList = new ArrayList<>();
            
            // Unknown ids are dropped and order follows the request. A repeated id is looked up
            // and added again, so it appears twice.
            for (String userId : userIdSelector.userIds) {
                User user = userService.findUserById(userId);
                
                if (user != null) {
                    usersList.add(user);
                }
            }
        } else if (userSelector instanceof UserFilterSelector) {
            final UserFilterSelector userFilterSelector = (UserFilterSelector) userSelector;
            
            // The filter is converted the same way as in listUsers: state strings through
            // fromString, and group ids to groups with unknown ones removed.
            final Set<User.State> stateFiltersSet = userFilterSelector.stateFilters.stream()
                    .map(User.State::fromString)
                    .collect(Collectors.toSet());
            final Set<UserGroup> groupFiltersSet = userFilterSelector.groupFilters.stream()
                    .map(userService::findUserGroupById)
                    .filter(Objects::nonNull)
                    .collect(Collectors.toSet());
            
            usersList = userService.findMatchingUsers(userFilterSelector.keywords, stateFiltersSet, groupFiltersSet);
        } else if (userSelector instanceof UserAllSelector) {
            usersList = userService.findAllUsers();
        }
        
        // A null selector or an unrecognized selector type leaves the list null, and an empty list
        // is returned instead.
        if (usersList != null) {
            return usersList;
        } else {
            return new ArrayList<>();
        }
    }
    
    /**
     * Reads a classpath resource fully into memory for embedding in the passcode grid PDF.
     */
    private static byte[] readResource(final String resource) {
        final ClassLoader classLoader = UserResource.class.getClassLoader();
        
        try (final InputStream inputStream = classLoader.getResourceAsStream(resource)) {
            // A missing resource throws IllegalArgumentException with the resource name appended
            // to a table message. Read errors are wrapped unchecked, and try-with-resources closes
            // the stream either way.
            if (inputStream == null) {
                throw new IllegalArgumentException(STRINGS[79] + resource);
            }
            
            return inputStream.readAllBytes();
        } catch (final IOException e) {
            throw new RuntimeException(e);
        }
    }
}
