package com.zenmetor.managed.api.users;

import static jakarta.ws.rs.core.MediaType.APPLICATION_JSON;
import static jakarta.ws.rs.core.MediaType.MULTIPART_FORM_DATA;

import com.zenmetor.managed.dto.HardwareTokenSelector;
import com.zenmetor.managed.dto.HardwareTokenAllSelector;
import com.zenmetor.managed.dto.HardwareTokenFilterSelector;
import com.zenmetor.managed.dto.HardwareTokenIdSelector;
import com.zenmetor.managed.dto.MessageDto;
import com.zenmetor.managed.dto.HardwareTokenPageDto;
import com.zenmetor.managed.dto.UserRef;
import com.zenmetor.managed.dto.TokenStatus;
import com.zenmetor.managed.dto.HardwareTokenDto;
import com.zenmetor.managed.dto.TokenSeed;
import com.zenmetor.managed.dto.CsvImport;
import com.zenmetor.managed.dto.HardwareTokenRequest;
import com.zenmetor.managed.dto.OtpCodes;
import com.zenmetor.managed.dto.OtpInput;
import com.zenmetor.managed.dto.SyncStatus;
import com.zenmetor.managed.dto.UserPage;
import com.zenmetor.managed.dto.ApiResponse;
import com.zenmetor.managed.dto.MessageResponse;
import com.zenmetor.managed.dto.DefaultEnabledSettings;
import com.zenmetor.managed.dto.AccountAlias;
import com.zenmetor.managed.dto.UserDetails;
import com.zenmetor.managed.validation2.ValidatorFacade;
import com.zenmetor.managed.validation2.HardwareTokenCsvValidator;
import com.zenmetor.managed.validation2.HardwareTokenRecord;
import com.zenmetor.managed.validation2.HardwareTokenValidator;
import com.zenmetor.managed.api.model.dto.groups.CsvImportGroup;
import com.zenmetor.managed.api.model.dto.groups.HardwareTokenGroup;
import com.zenmetor.managed.filter.RateCounter;
import com.zenmetor.managed.app.security.SessionBound;
import com.zenmetor.managed.app.security.AdminOnly;
import com.zenmetor.managed.app.security.Audited;
import com.zenmetor.managed.f.AdminLog;
import com.zenmetor.managed.f.HardwareToken;
import com.zenmetor.managed.f.User;
import com.zenmetor.managed.f.UserLog;
import com.zenmetor.managed.otp.UserService;
import com.zenmetor.managed.otp.VerificationResult;
import com.zenmetor.managed.otp.TokenValidator;
import com.zenmetor.managed.otp.IdGenerator;
import com.zenmetor.managed.audit.StateCodec;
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
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.Response.Status;
import jakarta.ws.rs.core.SecurityContext;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.jboss.resteasy.plugins.providers.multipart.InputPart;
import org.jboss.resteasy.plugins.providers.multipart.MultipartFormDataInput;

@SessionBound
@AdminOnly
@Path("/hardware-tokens")
@ApplicationScoped
public class HardwareTokenResource {

    public static final int PAGE_SIZE = 25;

    @Inject
    private ManagedRepository tokenRepository;
    @Inject
    private TimeSource clock;
    @Inject
    private BytesHandler settings;
    @Inject
    private StateCodec licenseService;
    @Inject
    private AuditListener auditService;
    @Context
    private SecurityContext securityContext;

    private static final String[] STRINGS;

    // decodes the encoded string table
    static {
        final String[] decoded = new String[16];
        final String[] blobs = {"", ""};
        final int[] firstLengths = {'\u0004', '\u0014'};
        final int[] keys = {22, 65};
        final int[] mask = {109, 49, 73, 12, 5, 65, 51};
        int count = 0;
        for (int blob = 0; blob < blobs.length; blob++) {
            final String data = blobs[blob];
            int length = firstLengths[blob];
            int offset = 0;
            while (true) {
                final char[] chars = data.substring(offset, offset + length).toCharArray();
                int index = 0;
                do {
                    chars[index] = (char) (chars[index] ^ (keys[blob] ^ mask[index % 7]));
                    index++;
                } while (index < chars.length);
                decoded[count++] = new String(chars).intern();
                offset += length;
                if (offset >= data.length()) {
                    break;
                }
                length = data.charAt(offset);
                offset++;
            }
        }
        STRINGS = decoded;
    }

    @GET
    @Path("/")
    @Produces(APPLICATION_JSON)
    public Response listHardwareTokens(
            @QueryParam("keywords") final String keywords,
            @DefaultValue("1") @QueryParam("page") final RateCounter pageParam
    ) {
        final long size = tokenRepository.countHardwareTokensByName(keywords);
        final long pageCount = (size / PAGE_SIZE) + ((size % PAGE_SIZE != 0) ? 1 : 0);
        // clamp the requested page to the available range
        final int currentPage = (pageCount == 0) ? 1 : ((pageParam.intValue() > pageCount) ? (int) pageCount : pageParam.intValue());
        final var now = clock.now();
        final var timeZone = clock.zoneById(tokenRepository.getSettings().timeZone);

        final HardwareTokenPageDto hardwareTokenPage = new HardwareTokenPageDto();
        hardwareTokenPage.hardwareTokens = tokenRepository.findHardwareTokensPage(keywords, currentPage, PAGE_SIZE).stream()
                .map(entity -> HardwareTokenDto.fromHardwareTokenEntity(entity, now, timeZone))
                .collect(Collectors.toList());
        hardwareTokenPage.allHardwareTokensCount = tokenRepository.countHardwareTokens();
        hardwareTokenPage.filteredHardwareTokensCount = size;
        hardwareTokenPage.pageCount = pageCount;
        hardwareTokenPage.currentPage = currentPage;
        hardwareTokenPage.keywords = keywords;
        hardwareTokenPage.usersExist = tokenRepository.countUsers() > 0;

        return Response.status(Status.OK).entity(hardwareTokenPage).build();
    }

    @POST
    @Path("/")
    @Consumes(APPLICATION_JSON)
    @Produces(APPLICATION_JSON)
    @Audited
    public Response createHardwareToken(
            final HardwareTokenRequest createHardwareTokenRequest
    ) {
        if (tokenRepository.countHardwareTokens() >= licenseService.createState().getTimeout()) {
            return Response.status(Status.FORBIDDEN).entity(STRINGS[8]).build();
        }

        final var violations = new ValidatorFacade()
                .withConstraintValidator(new HardwareTokenValidator(tokenRepository))
                .validate(createHardwareTokenRequest, HardwareTokenGroup.class);
        if (!violations.isEmpty()) {
            return Response.status(Status.BAD_REQUEST).entity(ApiResponse.fromViolations(violations)).build();
        }

        final var hardwareToken = new HardwareToken(IdGenerator.generateId(settings), clock.now());
        hardwareToken.alias = createHardwareTokenRequest.alias;
        hardwareToken.serialNumber = createHardwareTokenRequest.serialNumber;
        hardwareToken.seed = createHardwareTokenRequest.seed;
        applyTokenType(hardwareToken, createHardwareTokenRequest.type);
        hardwareToken.syncState = HardwareToken.SyncState.NEVER_USED;
        hardwareToken.lastClockDriftInSeconds = 0L;
        hardwareToken.lastLoginTimeInSeconds = 0L;
        hardwareToken.counter = 0L;
        tokenRepository.persist(hardwareToken);

        auditService.onAdminLog(AdminLog.newBuilder(AdminLog.Action.CREATE_HARDWARE_TOKEN)
                .actor(AdminLog.Actor.ADMINISTRATOR).hardwareToken(hardwareToken)
                .administrator(securityContext.getUserPrincipal().getName()).build());

        return Response.status(Status.OK).entity(new DefaultEnabledSettings()).build();
    }

    @GET
    @Path("/eligible-users")
    @Produces(APPLICATION_JSON)
    public Response listEligibleUsers(
            @QueryParam("keywords") final String keywords,
            @DefaultValue("1") @QueryParam("page") final RateCounter pageParam
    ) {
        final int currentPage = pageParam.intValue();
        final var now = clock.now();
        final var timeZone = clock.zoneById(tokenRepository.getSettings().timeZone);

        final var page = new UserPage();
        page.users = tokenRepository.findUsersByNamePage(keywords, currentPage, PAGE_SIZE).stream()
                .map(entity -> UserDetails.fromUserEntity(entity, now, timeZone))
                .collect(Collectors.toList());
        page.allUsersCount = tokenRepository.countUsers();
        page.filteredUsersCount = tokenRepository.countMatchingUsersByName(keywords);
        page.pageCount = (page.filteredUsersCount / PAGE_SIZE) + ((page.filteredUsersCount % PAGE_SIZE != 0) ? 1 : 0);
        page.pageSize = PAGE_SIZE;
        page.currentPage = currentPage;
        page.keywords = keywords;

        return Response.status(Status.OK).entity(page).build();
    }

    @GET
    @Path("/{hardwareTokenId}")
    @Produces(APPLICATION_JSON)
    public Response getHardwareToken(
            final @PathParam("hardwareTokenId") String hardwareTokenId
    ) {
        final var hardwareToken = tokenRepository.findHardwareTokenById(hardwareTokenId);
        if (hardwareToken == null) {
            return Response.status(Status.NOT_FOUND).entity(STRINGS[15]).build();
        }
        final var now = clock.now();
        final var timeZone = clock.zoneById(tokenRepository.getSettings().timeZone);

        final TokenStatus tokenStatus = new TokenStatus();
        tokenStatus.hardwareToken = HardwareTokenDto.fromHardwareTokenEntity(hardwareToken, now, timeZone);
        tokenStatus.usersExist = tokenRepository.countUsers() > 0;

        return Response.status(Status.OK).entity(tokenStatus).build();
    }

    @PUT
    @Path("/{hardwareTokenId}")
    @Consumes(APPLICATION_JSON)
    @Produces(APPLICATION_JSON)
    @Audited
    public Response updateHardwareToken(
            final @PathParam("hardwareTokenId") String hardwareTokenId,
            final AccountAlias accountAlias
    ) {
        final var violations = new ValidatorFacade().validate(accountAlias, HardwareTokenGroup.class);
        if (!violations.isEmpty()) {
            return Response.status(Status.BAD_REQUEST).entity(ApiResponse.fromViolations(violations)).build();
        }
        final var hardwareToken = tokenRepository.findHardwareTokenById(hardwareTokenId);
        if (hardwareToken == null) {
            return Response.status(Status.NOT_FOUND).entity(STRINGS[15]).build();
        }

        hardwareToken.alias = accountAlias.alias;
        tokenRepository.persist(hardwareToken);

        auditService.onAdminLog(AdminLog.newBuilder(AdminLog.Action.EDIT_HARDWARE_TOKEN)
                .actor(AdminLog.Actor.ADMINISTRATOR).hardwareToken(hardwareToken)
                .administrator(securityContext.getUserPrincipal().getName()).build());

        return Response.status(Status.OK).entity(new DefaultEnabledSettings()).build();
    }

    @DELETE
    @Path("/{hardwareTokenId}")
    @Produces(APPLICATION_JSON)
    public Response deleteHardwareToken(
            final @PathParam("hardwareTokenId") String hardwareTokenId
    ) {
        final var hardwareToken = tokenRepository.findHardwareTokenById(hardwareTokenId);
        if (hardwareToken == null) {
            return Response.status(Status.NOT_FOUND).entity(STRINGS[15]).build();
        }

        final var user = hardwareToken.user;
        if (user != null) {
            auditService.onUserLog(UserLog.newBuilder(UserLog.Action.DISASSOCIATE_HARDWARE_TOKEN)
                    .user(user).hardwareToken(hardwareToken).build());

            auditService.onAdminLog(AdminLog.newBuilder(AdminLog.Action.DISASSOCIATE_HARDWARE_TOKEN)
                    .actor(AdminLog.Actor.ADMINISTRATOR).user(user).hardwareToken(hardwareToken)
                    .administrator(securityContext.getUserPrincipal().getName()).build());
        }

        auditService.onAdminLog(AdminLog.newBuilder(AdminLog.Action.DELETE_HARDWARE_TOKEN)
                .actor(AdminLog.Actor.ADMINISTRATOR).hardwareToken(hardwareToken)
                .administrator(securityContext.getUserPrincipal().getName()).build());

        if (user != null) {
            user.hardwareToken = null;
        }
        tokenRepository.remove(hardwareToken);
        tokenRepository.flush();

        return Response.status(Status.OK).entity(new DefaultEnabledSettings()).build();
    }

    @GET
    @Path("/{hardwareTokenId}/seed")
    @Produces(APPLICATION_JSON)
    public Response getSeed(
            final @PathParam("hardwareTokenId") String hardwareTokenId
    ) {
        final var hardwareToken = tokenRepository.findHardwareTokenById(hardwareTokenId);
        if (hardwareToken == null) {
            return Response.status(Status.NOT_FOUND).entity(STRINGS[15]).build();
        }

        final TokenSeed tokenSeed = new TokenSeed();
        tokenSeed.seed = hardwareToken.seed;

        return Response.status(Status.OK).entity(tokenSeed).build();
    }

    @POST
    @Path("/{hardwareTokenId}/user")
    @Consumes(APPLICATION_JSON)
    @Produces(APPLICATION_JSON)
    @Audited
    public Response assignUser(
            final @PathParam("hardwareTokenId") String hardwareTokenId,
            final UserRef userRef
    ) {
        final var hardwareToken = tokenRepository.findHardwareTokenById(hardwareTokenId);
        if (hardwareToken == null) {
            return Response.status(Status.NOT_FOUND).entity(STRINGS[15]).build();
        }

        final var user = hardwareToken.user;
        if (user != null) {
            return Response.status(Status.BAD_REQUEST).entity(STRINGS[3]).build();
        }

        final var newUser = tokenRepository.findUserById(userRef.userId);
        if (newUser == null) {
            return Response.status(Status.NOT_FOUND).entity(STRINGS[14]).build();
        }

        // a user may hold only one hardware token
        final var userHardwareToken = tokenRepository.findHardwareTokenByName(userRef.userId);
        if (userHardwareToken != null) {
            return Response.status(Status.BAD_REQUEST).entity(STRINGS[10]).build();
        }

        hardwareToken.user = newUser;
        tokenRepository.persist(hardwareToken);

        auditService.onUserLog(UserLog.newBuilder(UserLog.Action.ASSOCIATE_HARDWARE_TOKEN)
                .user(newUser).hardwareToken(hardwareToken).build());

        auditService.onAdminLog(AdminLog.newBuilder(AdminLog.Action.ASSOCIATE_HARDWARE_TOKEN)
                .actor(AdminLog.Actor.ADMINISTRATOR).user(newUser).hardwareToken(hardwareToken)
                .administrator(securityContext.getUserPrincipal().getName()).build());

        UserService.pendUser(tokenRepository, newUser);

        return Response.status(Status.OK).entity(new DefaultEnabledSettings()).build();
    }

    @DELETE
    @Path("/{hardwareTokenId}/user")
    @Produces(APPLICATION_JSON)
    public Response unassignUser(
            final @PathParam("hardwareTokenId") String hardwareTokenId
    ) {
        final var hardwareToken = tokenRepository.findHardwareTokenById(hardwareTokenId);
        if (hardwareToken == null) {
            return Response.status(Status.NOT_FOUND).entity(STRINGS[15]).build();
        }

        final var user = hardwareToken.user;
        if (user == null) {
            return Response.status(Status.BAD_REQUEST).entity(STRINGS[11]).build();
        }

        hardwareToken.user = null;
        tokenRepository.persist(hardwareToken);

        auditService.onUserLog(UserLog.newBuilder(UserLog.Action.DISASSOCIATE_HARDWARE_TOKEN)
                .user(user).hardwareToken(hardwareToken).build());

        auditService.onAdminLog(AdminLog.newBuilder(AdminLog.Action.DISASSOCIATE_HARDWARE_TOKEN)
                .actor(AdminLog.Actor.ADMINISTRATOR).user(user).hardwareToken(hardwareToken)
                .administrator(securityContext.getUserPrincipal().getName()).build());

        return Response.status(Status.OK).entity(new DefaultEnabledSettings()).build();
    }

    @POST
    @Path("/{hardwareTokenId}/test")
    @Consumes(APPLICATION_JSON)
    @Produces(APPLICATION_JSON)
    public Response testHardwareToken(
            final @PathParam("hardwareTokenId") String hardwareTokenId,
            final OtpInput otpInput
    ) {
        final var hardwareToken = tokenRepository.findHardwareTokenById(hardwareTokenId);
        if (hardwareToken == null) {
            return Response.status(Status.NOT_FOUND).entity(STRINGS[15]).build();
        } else {
            auditService.onAdminLog(AdminLog.newBuilder(AdminLog.Action.TEST_HARDWARE_TOKEN)
                    .actor(AdminLog.Actor.ADMINISTRATOR).hardwareToken(hardwareToken)
                    .administrator(securityContext.getUserPrincipal().getName()).build());
        }

        final var tokenVerifier = TokenValidator.with(clock, tokenRepository);
        final boolean otpValid = tokenVerifier.isOTPValid(hardwareToken, otpInput.otp);
        if (!otpValid) {
            final SyncStatus syncStatus = new SyncStatus();
            syncStatus.isOutOfSync = (hardwareToken.syncState == HardwareToken.SyncState.OUT_OF_SYNC);
            return Response.status(Status.BAD_REQUEST).entity(syncStatus).build();
        }

        return Response.status(Status.OK).entity(new DefaultEnabledSettings()).build();
    }

    @POST
    @Path("/{hardwareTokenId}/resync")
    @Consumes(APPLICATION_JSON)
    @Produces(APPLICATION_JSON)
    @Audited
    public Response resyncHardwareToken(
            final @PathParam("hardwareTokenId") String hardwareTokenId,
            final OtpCodes otpSettings
    ) {
        final var hardwareToken = tokenRepository.findHardwareTokenById(hardwareTokenId);
        if (hardwareToken == null) {
            return Response.status(Status.NOT_FOUND).entity(STRINGS[15]).build();
        }

        if (otpSettings.otp1 == null || otpSettings.otp1.isEmpty()
                || otpSettings.otp2 == null || otpSettings.otp2.isEmpty()
                || otpSettings.otp3 == null || otpSettings.otp3.isEmpty()) {
            return Response.status(Status.BAD_REQUEST).entity(new MessageResponse(STRINGS[7])).build();
        }

        final var tokenVerifier = TokenValidator.with(clock, tokenRepository);
        final VerificationResult syncResult = tokenVerifier.resyncTotpHardwareToken(hardwareToken, otpSettings.otp1, otpSettings.otp2, otpSettings.otp3);

        auditService.onAdminLog(AdminLog.newBuilder(AdminLog.Action.RESYNC_HARDWARE_TOKEN)
                .actor(AdminLog.Actor.ADMINISTRATOR).hardwareToken(hardwareToken)
                .administrator(securityContext.getUserPrincipal().getName()).build());

        if (!syncResult.success) {
            return Response.status(Status.BAD_REQUEST).entity(new MessageResponse(syncResult.getMessage())).build();
        }

        return Response.status(Status.OK).entity(new DefaultEnabledSettings()).build();
    }

    @POST
    @Path("/{hardwareTokenId}/synchronize")
    @Consumes(APPLICATION_JSON)
    @Produces(APPLICATION_JSON)
    @Audited
    public Response synchronizeHardwareToken(
            final @PathParam("hardwareTokenId") String hardwareTokenId,
            final OtpCodes otpCodes
    ) {
        final var hardwareToken = tokenRepository.findHardwareTokenById(hardwareTokenId);
        if (hardwareToken == null) {
            return Response.status(Status.NOT_FOUND).entity(STRINGS[13]).build();
        }

        if (hardwareToken.type.movingFactor != HardwareToken.Type.MovingFactor.COUNTER) {
            return Response.status(Status.BAD_REQUEST).entity(new MessageResponse(STRINGS[9])).build();
        }

        if (otpCodes.otp1 == null || otpCodes.otp1.isEmpty()
                || otpCodes.otp2 == null || otpCodes.otp2.isEmpty()
                || otpCodes.otp3 == null || otpCodes.otp3.isEmpty()) {
            return Response.status(Status.BAD_REQUEST).entity(new MessageResponse(STRINGS[12])).build();
        }

        final int digitCount = hardwareToken.type.digitCount;
        if (otpCodes.otp1.length() != digitCount || otpCodes.otp2.length() != digitCount || otpCodes.otp3.length() != digitCount) {
            return Response.status(Status.BAD_REQUEST).entity(new MessageResponse(STRINGS[4])).build();
        }

        final var tokenVerifier = TokenValidator.with(clock, tokenRepository);
        final var syncResult = tokenVerifier.synchronizeHotpHardwareToken(hardwareToken, otpCodes.otp1, otpCodes.otp2, otpCodes.otp3);
        if (!syncResult.success) {
            return Response.status(Status.BAD_REQUEST).entity(new MessageResponse(syncResult.getMessage())).build();
        }

        auditService.onAdminLog(AdminLog.newBuilder(AdminLog.Action.SYNCHRONIZE_HARDWARE_TOKEN)
                .actor(AdminLog.Actor.ADMINISTRATOR).hardwareToken(hardwareToken)
                .administrator(securityContext.getUserPrincipal().getName()).build());

        return Response.status(Status.OK).entity(new DefaultEnabledSettings()).build();
    }

    @POST
    @Path("/bulk-delete")
    @Produces(APPLICATION_JSON)
    public Response bulkDeleteHardwareTokens(final HardwareTokenSelector hardwareTokenSelector) {
        final var hardwareTokens = selectTokens(hardwareTokenSelector);
        if (!hardwareTokens.isEmpty()) {

            for (final var token : hardwareTokens) {
                final var hardwareToken = tokenRepository.findHardwareTokenById(token.id);

                final var user = hardwareToken.user;
                if (user != null) {
                    auditService.onUserLog(UserLog.newBuilder(UserLog.Action.DISASSOCIATE_HARDWARE_TOKEN)
                            .user(user).hardwareToken(hardwareToken).build());

                    auditService.onAdminLog(AdminLog.newBuilder(AdminLog.Action.DISASSOCIATE_HARDWARE_TOKEN)
                            .actor(AdminLog.Actor.ADMINISTRATOR).user(user).hardwareToken(hardwareToken)
                            .administrator(securityContext.getUserPrincipal().getName()).build());
                }

                auditService.onAdminLog(AdminLog.newBuilder(AdminLog.Action.DELETE_HARDWARE_TOKEN)
                        .actor(AdminLog.Actor.ADMINISTRATOR).hardwareToken(hardwareToken)
                        .administrator(securityContext.getUserPrincipal().getName()).build());

                if (user != null) {
                    user.hardwareToken = null;
                }

                tokenRepository.remove(hardwareToken);
                tokenRepository.flush();
            }
        }

        return Response.status(Status.OK).entity(new DefaultEnabledSettings()).build();
    }

    @POST
    @Path("/bulk-import-csv")
    @Consumes(APPLICATION_JSON)
    @Produces(APPLICATION_JSON)
    @Audited
    public Response bulkImportCsv(final CsvImport csvImport) {
        return importHardwareTokens(csvImport);
    }

    @POST
    @Path("/bulk-import-file")
    @Consumes(MULTIPART_FORM_DATA)
    @Produces(APPLICATION_JSON)
    @Audited
    public Response bulkImportFile(final MultipartFormDataInput multipartFormDataInput) {
        String csv = null;
        String type = null;
        try {
            final Map<String, List<InputPart>> formDataMap = multipartFormDataInput.getFormDataMap();

            final var csvBytes = formDataMap.get(STRINGS[5]).get(0).getBody(InputStream.class, null).readAllBytes();
            csv = new String(csvBytes);

            final var typeBytes = multipartFormDataInput.getFormDataMap().get(STRINGS[0]).get(0).getBody(InputStream.class, null).readAllBytes();
            type = new String(typeBytes);
        } catch (IOException e) {
            throw new RuntimeException(STRINGS[6], e);
        } finally {
            multipartFormDataInput.close();
        }

        final var csvImport = new CsvImport();
        csvImport.csv = csv;
        csvImport.type = type;

        return importHardwareTokens(csvImport);
    }

    private Response importHardwareTokens(final CsvImport csvImport) {
        final var csvValidator = new HardwareTokenCsvValidator(tokenRepository, settings);
        final var violations = new ValidatorFacade()
                .withConstraintValidator(csvValidator)
                .validate(csvImport, CsvImportGroup.class);
        if (!violations.isEmpty()) {
            return Response.status(Status.BAD_REQUEST).entity(ApiResponse.fromViolations(violations)).build();
        }

        final List<HardwareTokenRecord> hardwareTokenRecords = csvValidator.createHardwareTokensList;
        if (tokenRepository.countHardwareTokens() + hardwareTokenRecords.size() > licenseService.createState().getTimeout()) {
            final long overLimit = (tokenRepository.countHardwareTokens() + hardwareTokenRecords.size()) - licenseService.createState().getTimeout();
            return Response.status(Status.FORBIDDEN).entity(String.format(STRINGS[1], overLimit)).build();
        }

        int created = 0;
        for (final var hardwareTokenRecord : hardwareTokenRecords) {
            final var hardwareToken = new HardwareToken(IdGenerator.generateId(settings), clock.now());
            hardwareToken.alias = hardwareTokenRecord.alias;
            hardwareToken.serialNumber = hardwareTokenRecord.serialNumber;
            hardwareToken.seed = hardwareTokenRecord.seed;
            applyTokenType(hardwareToken, hardwareTokenRecord.type);
            hardwareToken.syncState = HardwareToken.SyncState.NEVER_USED;
            hardwareToken.lastClockDriftInSeconds = 0L;
            hardwareToken.lastLoginTimeInSeconds = 0L;
            hardwareToken.counter = 0L;
            tokenRepository.persist(hardwareToken);
            created++;

            auditService.onAdminLog(AdminLog.newBuilder(AdminLog.Action.CREATE_HARDWARE_TOKEN)
                    .actor(AdminLog.Actor.ADMINISTRATOR).hardwareToken(hardwareToken)
                    .administrator(securityContext.getUserPrincipal().getName()).build());
        }

        final MessageDto messageDto = new MessageDto(String.format(STRINGS[2], created));
        return Response.status(Status.OK).entity(messageDto).build();
    }

    private List<HardwareToken> selectTokens(final HardwareTokenSelector hardwareTokenSelector) {
        List<HardwareToken> hardwareTokens = null;

        if (hardwareTokenSelector instanceof HardwareTokenIdSelector) {
            final var tokenSelector = (HardwareTokenIdSelector) hardwareTokenSelector;
            hardwareTokens = new ArrayList<>();
            for (final var hardwareTokenId : tokenSelector.hardwareTokenIds) {
                final var hardwareToken = tokenRepository.findHardwareTokenById(hardwareTokenId);
                if (hardwareToken != null) {
                    hardwareTokens.add(hardwareToken);
                }
            }
        } else if (hardwareTokenSelector instanceof HardwareTokenFilterSelector) {
            final var tokenSelector = (HardwareTokenFilterSelector) hardwareTokenSelector;
            hardwareTokens = tokenRepository.findHardwareTokensByUser(tokenSelector.keywords);
        } else if (hardwareTokenSelector instanceof HardwareTokenAllSelector) {
            hardwareTokens = tokenRepository.findAllHardwareTokens();
        }

        return hardwareTokens != null ? hardwareTokens : new ArrayList<>();
    }

    private static void applyTokenType(final HardwareToken hardwareToken, final String tokenTypeString) {
        final String[] parts = tokenTypeString.split("");
        final var type = HardwareToken.Type.fromString(parts[0]);
        hardwareToken.type = type;

        if (type.movingFactor == HardwareToken.Type.MovingFactor.TIME) {
            hardwareToken.timeStep = HardwareToken.TimeStep.fromString(parts[1] + "" + parts[2]);
        } else {
            hardwareToken.timeStep = HardwareToken.TimeStep.NONE;
        }
    }
}
