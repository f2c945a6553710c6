package com.zenmetor.managed.iframe;

import com.zenmetor.managed.api.payload.AuthenticationOptions;
import com.zenmetor.managed.api.payload.AuthenticationRequest;
import com.zenmetor.managed.api.payload.AuthenticationRequestJson;
import com.zenmetor.managed.api.payload.ApprovalPollRequest;
import com.zenmetor.managed.api.payload.ApprovalResponseRequest;
import com.zenmetor.managed.api.payload.ApprovalStatusRequest;
import com.zenmetor.managed.api.payload.ExtendedUserDeliveryInfo;
import com.zenmetor.managed.api.payload.LocalizedNotification;
import com.zenmetor.managed.api.payload.Notification;
import com.zenmetor.managed.api.payload.SuccessResponse;
import com.zenmetor.managed.api.payload.TokenResponse;
import com.zenmetor.managed.api.token.AuthenticationToken;
import com.zenmetor.managed.api.token.AuthenticationTokenCodec;
import com.zenmetor.managed.api.token.LoginToken;
import com.zenmetor.managed.api.token.LoginTokenCodec;
import com.zenmetor.managed.api.token.TokenException;
import com.zenmetor.managed.approval.AccessPolicy;
import com.zenmetor.managed.approval.ApprovalService;
import com.zenmetor.managed.approval.AuthenticationRequestOutcome;
import com.zenmetor.managed.approval.AuthorizationAction;
import com.zenmetor.managed.approval.ErrorOutcome;
import com.zenmetor.managed.approval.FailureResult;
import com.zenmetor.managed.approval.LocaleResolver;
import com.zenmetor.managed.approval.Outcome;
import com.zenmetor.managed.approval.OtpSender;
import com.zenmetor.managed.approval.Result;
import com.zenmetor.managed.f.Application;
import com.zenmetor.managed.f.PolicySettings;
import com.zenmetor.managed.f.PolicySettings.PolicyEffect;
import com.zenmetor.managed.f.User;
import com.zenmetor.managed.f.User.State;
import com.zenmetor.managed.f.UserLog;
import com.zenmetor.managed.f.UserLog.Action;
import com.zenmetor.managed.f.UserLog.Builder;
import com.zenmetor.managed.otp.GeoPolicyEvaluator;
import com.zenmetor.managed.otp.PolicyResolver;
import com.zenmetor.managed.otp.EmptyException;
import com.zenmetor.managed.policy.TimePolicyEvaluator;
import com.zenmetor.managed.otp.WebAuthnService;
import com.zenmetor.managed.audit.Authenticator2;
import com.zenmetor.managed.audit.AuditListener;
import com.zenmetor.managed.audit.TimeSource;
import com.zenmetor.managed.audit.ManagedRepository;
import com.zenmetor.managed.audit.SmtpSessionFactory;
import com.zenmetor.managed.audit.ConfigSource;
import com.zenmetor.managed.audit.EntityLookup;
import com.zenmetor.managed.audit.BytesHandler;
import com.zenmetor.managed.audit.StateCodec;
import com.zenmetor.managed.server.rest.config.ApiSecured;
import com.zenmetor.managed.server.rest.config.Audited;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.inject.Inject;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.Response.Status;

import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Locale;
import java.util.stream.Collectors;
import java.util.stream.Stream;

@Path("/iframe/u")
@ApplicationScoped
@ApiSecured
public class IframeUserResource {
  private static final long TOKEN_MAX_AGE_MILLIS = 1000L * 60L * 60L; // 60 minutes

  @Inject
  private ManagedRepository applicationRepository;

  @Inject
  private TimeSource clock;

  @Inject
  private BytesHandler signingKeyProvider;

  @Inject
  private SmtpSessionFactory otpSettings;

  @Inject
  private Authenticator2 authMethodSettings;

  @Inject
  private StateCodec u2fSettings;

  @Inject
  private AuditListener auditLogger;

  @Inject
  private EntityLookup geoLocator;

  @Inject
  private ConfigSource headerConfig;

  private static final String[] STRINGS;

  // Decodes the string table: two passes over length-prefixed chunks, each XOR-masked with its own key.
  static {
    String[] decoded = new String[28];
    int count = 0;
    String data = "";
    int dataLength = data.length();
    char chunkLength = '\u001e';
    int offset = -1;
    int key = 58;
    boolean secondPass = false;
    while (true) {
      offset++;
      char[] chars = data.substring(offset, offset + chunkLength).toCharArray();
      int index = 0;
      do {
        int mask;
        switch (index % 7) {
          case 0:
            mask = 93;
            break;
          case 1:
            mask = 58;
            break;
          case 2:
            mask = 118;
            break;
          case 3:
            mask = 20;
            break;
          case 4:
            mask = 126;
            break;
          case 5:
            mask = 27;
            break;
          default:
            mask = 84;
            break;
        }
        chars[index] = (char) (chars[index] ^ (key ^ mask));
        index++;
      } while (index < chars.length);
      decoded[count++] = new String(chars).intern();
      offset += chunkLength;
      if (offset < dataLength) {
        chunkLength = data.charAt(offset);
        continue;
      }
      if (secondPass) {
        break;
      }
      secondPass = true;
      data = "";
      dataLength = data.length();
      chunkLength = '\u000b';
      offset = -1;
      key = 50;
    }
    STRINGS = decoded;
  }

  @POST
  @Path("/applications/{applicationId}/request")
  @Audited
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  public Response authenticateRequest(@PathParam("applicationId") String applicationId, @Context HttpHeaders httpHeaders, @Context HttpServletRequest request, AuthenticationRequest authenticationRequest) {
    // Application lookup
    final Application application = applicationRepository.findApplicationById(applicationId);
    if (application == null) {
      return Response.status(Status.NOT_FOUND).entity(Notification.with(STRINGS[27], STRINGS[5])).build();
    }

    // Obtain remote address
    String clientAddress;
    if (headerConfig.containsKey(STRINGS[10])) {
      clientAddress = httpHeaders.getHeaderString(headerConfig.getValue(STRINGS[10]));
    } else {
      clientAddress = request.getRemoteAddr();
    }

    // Extract login token
    final String clientAddressCopy = clientAddress;
    final LoginToken loginToken = resolveApiToken(authenticationRequest.requestToken, application);
    if (loginToken == null) {
      return Response.status(Status.BAD_REQUEST).entity(Notification.with(STRINGS[22], STRINGS[7])).build();
    }

    final Builder logBuilder = new Builder().location(geoLocator.findUser(clientAddressCopy));

    // User lookup based on canonical name of account
    User account = LocaleResolver.with(applicationRepository).getUserByCanonicalUsername(loginToken.getUsername());
    if (account == null) {
      auditLogger.onUserLog(logBuilder
          .action(Action.UNKNOWN_USER_IFRAME)
          .username(LocaleResolver.with(applicationRepository).getCanonicalUsername(loginToken.getUsername()))
          .application(application)
          .build());

      PolicySettings applicationPolicySettings = PolicyResolver.with(applicationRepository).getPolicySettings(application);
      LocalizedNotification notification = LocalizedNotification.with(STRINGS[12], STRINGS[1]);
      notification.iframeLogoType = applicationPolicySettings.iframeLogoType.name();
      notification.supportedLocales = Stream.of(applicationPolicySettings.iframeLocaleLanguageTags.split(",")).collect(Collectors.toList());
      if (notification.supportedLocales.contains(authenticationRequest.locale) == false) {
        notification.supportedLocales.add(authenticationRequest.locale);
      }
      return Response.status(Status.BAD_REQUEST).entity(notification).build();
    }

    // Authorization rules and policies.
    final AccessPolicy policy = AccessPolicy.with(applicationRepository, clock, geoLocator);
    final User requestableAccount = policy.authorize(account, authenticationRequest.authenticationUserId, application, clientAddressCopy, auditLogger, AuthorizationAction.REQUEST);

    PolicySettings policySettings = PolicyResolver.with(applicationRepository).getPolicySettings(account, application);

    // policy for time
    PolicyEffect timeEffect = TimePolicyEvaluator.with(clock).getTimeEffect(policySettings);

    if (timeEffect == PolicyEffect.DENY) {
      auditLogger.onUserLog(logBuilder
          .action(Action.USER_REQUEST_DENIED_TIME)
          .user(account)
          .application(application)
          .build());

      return Response.status(Status.FORBIDDEN).entity(Notification.with(STRINGS[17], STRINGS[14], policySettings.iframeLogoType.name())).build();
    }

    // policy for location
    PolicyEffect locationEffect = GeoPolicyEvaluator.with(geoLocator, clock).getEffectForLocation(clientAddressCopy, policySettings);

    if (locationEffect == PolicyEffect.DENY) {
      auditLogger.onUserLog(logBuilder
          .action(Action.USER_REQUEST_DENIED_GEO_LOCATION)
          .user(account)
          .application(application)
          .location(geoLocator.findUser(clientAddressCopy))
          .build());
      return Response.status(Status.FORBIDDEN).entity(Notification.with(STRINGS[23], STRINGS[11], policySettings.iframeLogoType.name())).build();
    }

    // Policy for location velocity
    locationEffect = GeoPolicyEvaluator.with(geoLocator, clock).getEffectForVelocity(clientAddressCopy, account, policySettings);

    if (locationEffect == PolicyEffect.DENY) {
      auditLogger.onUserLog(logBuilder
          .action(Action.USER_REQUEST_DENIED_GEO_VELOCITY)
          .user(account)
          .application(application)
          .location(geoLocator.findUser(clientAddressCopy))
          .build());

      return Response.status(Status.FORBIDDEN).entity(Notification.with(STRINGS[2], STRINGS[19], policySettings.iframeLogoType.name())).build();
    }

    // Account state.
    if (account.state == State.SUSPENDED) {
      auditLogger.onUserLog(logBuilder
          .action(Action.USER_REQUEST_DENIED_SUSPENDED)
          .user(account)
          .application(application)
          .build());
      return Response.status(Status.FORBIDDEN).entity(Notification.with(STRINGS[0], STRINGS[8], policySettings.iframeLogoType.name())).build();
    }

    if (account.state == State.REVOKED) {
      auditLogger.onUserLog(logBuilder
          .action(Action.USER_REQUEST_DENIED_REVOKED)
          .user(account)
          .application(application)
          .build());
      return Response.status(Status.FORBIDDEN).entity(Notification.with(STRINGS[13], STRINGS[16], policySettings.iframeLogoType.name())).build();
    }

    policy.prepareMethods(account, requestableAccount, application, signingKeyProvider, auditLogger, authenticationRequest.source, authenticationRequest.version);

    AuthenticationOptions auth = new AuthenticationOptions();
    auth.authenticationMethods = policy.getMethods(account, requestableAccount, application, authMethodSettings, authenticationRequest.source, authenticationRequest.version, authenticationRequest.useU2FToken);
    auth.locale = LocaleResolver.with(applicationRepository).getSupportedLocale(authenticationRequest.locale, policySettings).toLanguageTag();
    auth.supportedLocales = Stream.of(policySettings.iframeLocaleLanguageTags.split(",")).collect(Collectors.toList());
    auth.iframeLogoType = policySettings.iframeLogoType.name();
    auth.authenticationUserId = requestableAccount.id;

    auth.authenticationAccounts = policy.getAccounts(account, application, authMethodSettings, signingKeyProvider, auditLogger, clientAddressCopy, authenticationRequest.source, authenticationRequest.version, authenticationRequest.useU2FToken);

    return Response.status(Status.OK).entity(auth).build();
  }

  @POST
  @Path("/applications/{applicationId}/otp")
  @Audited
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  public Response sendOtp3(@PathParam("applicationId") String applicationId, @Context HttpHeaders httpHeaders, @Context HttpServletRequest request, ExtendedUserDeliveryInfo extendedDeliveryInfo) {
    // Application registry lookup based on identifier.
    final Application application = applicationRepository.findApplicationById(applicationId);
    if (application == null) {
      return Response.status(Status.NOT_FOUND).entity(Notification.with(STRINGS[27], STRINGS[5])).build();
    }

    // Extract login token
    final LoginToken loginToken = resolveApiToken(extendedDeliveryInfo.requestToken, application);
    if (loginToken == null) {
      return Response.status(Status.BAD_REQUEST).entity(Notification.with(STRINGS[22], STRINGS[7])).build();
    }

    // Obtain remote address
    String clientAddress;
    if (headerConfig.containsKey(STRINGS[10])) {
      clientAddress = httpHeaders.getHeaderString(headerConfig.getValue(STRINGS[10]));
    } else {
      clientAddress = request.getRemoteAddr();
    }

    // User lookup based on provided username
    final User account = LocaleResolver.with(applicationRepository).getUserByCanonicalUsername(loginToken.getUsername());
    if (account == null) {
      return Response.status(Status.BAD_REQUEST).entity(Notification.with(STRINGS[22], STRINGS[7])).build();
    }

    // Authorization rules and policies.
    final User recipientAccount = AccessPolicy.with(applicationRepository, clock, geoLocator).authorize(account, extendedDeliveryInfo.authenticationUserId, application, clientAddress, auditLogger, AuthorizationAction.OTP);

    PolicySettings policy = PolicyResolver.with(applicationRepository).getPolicySettings(account, application);

    Locale locale = LocaleResolver.with(applicationRepository).getSupportedLocale(extendedDeliveryInfo.localeTag, policy);

    Result result = OtpSender.with(applicationRepository, clock, otpSettings, authMethodSettings, signingKeyProvider, auditLogger, geoLocator)
        .forAccount(account)
        .sendOtp(application, recipientAccount, clientAddress, extendedDeliveryInfo.otpType, extendedDeliveryInfo.deviceId, extendedDeliveryInfo.phoneLast4Digits, locale);

    if (result instanceof FailureResult == false) {
      return Response.status(Status.OK).entity(new SuccessResponse()).build();
    }

    FailureResult failure = (FailureResult) result;
    return Response.status(failure.status).entity(Notification.with(failure.tag, failure.message)).build();
  }

  @POST
  @Path("/applications/{applicationId}/session")
  @Audited
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  public Response createSession4(@PathParam("applicationId") String applicationId, @Context HttpHeaders httpHeaders, @Context HttpServletRequest request, ApprovalPollRequest approvalRequest) {
    final Application application = applicationRepository.findApplicationById(applicationId);
    if (application == null) {
      return Response.status(Status.NOT_FOUND).entity(Notification.with(STRINGS[27], STRINGS[5])).build();
    }

    final LoginToken loginToken = resolveApiToken(approvalRequest.requestToken, application);
    if (loginToken == null) {
      return Response.status(Status.BAD_REQUEST).entity(Notification.with(STRINGS[22], STRINGS[7])).build();
    }

    String clientAddress;
    if (headerConfig.containsKey(STRINGS[10])) {
      clientAddress = httpHeaders.getHeaderString(headerConfig.getValue(STRINGS[10]));
    } else {
      clientAddress = request.getRemoteAddr();
    }
    final String clientAddressCopy = clientAddress;

    // User lookup based on canonical name of account
    final User account = LocaleResolver.with(applicationRepository).getUserByCanonicalUsername(loginToken.getUsername());
    if (account == null) {
      auditLogger.onUserLog(UserLog.newBuilder(UserLog.Action.UNKNOWN_USER_IFRAME)
          .username(LocaleResolver.with(applicationRepository).getCanonicalUsername(loginToken.getUsername()))
          .application(application)
          .location(geoLocator.findUser(clientAddressCopy))
          .build());
      return Response.status(Response.Status.BAD_REQUEST).entity(Notification.with(STRINGS[22], STRINGS[7])).build();
    }

    // Authorization rules and policies.
    final User result = AccessPolicy.with(applicationRepository, clock, geoLocator).authorize(account, approvalRequest.authenticationUserId, application, clientAddressCopy, auditLogger, AuthorizationAction.APPROVE);

    Outcome sessionAttempt = ApprovalService.with(applicationRepository, clock, u2fSettings, auditLogger, geoLocator, signingKeyProvider).forAccount(account).createSession(application, result, clientAddressCopy, approvalRequest.otp, approvalRequest.bypassCode, approvalRequest.passcodeGridChallengeResponse);

    if (sessionAttempt instanceof ErrorOutcome == false) {
      // The first factor supplied decides the recorded method.
      String authenticationMethod = null;
      if (approvalRequest.otp != null) {
        authenticationMethod = STRINGS[6];
      } else if (approvalRequest.bypassCode != null) {
        authenticationMethod = STRINGS[26];
      } else if (approvalRequest.passcodeGridChallengeResponse != null) {
        authenticationMethod = STRINGS[9];
      }

      AuthenticationToken authToken = new AuthenticationToken(loginToken.getNonce(), loginToken.getApplicationId(), loginToken.getUsername(), authenticationMethod);

      AuthenticationTokenCodec codec = AuthenticationTokenCodec.with(application.apiKey.getBytes(StandardCharsets.UTF_8), signingKeyProvider);

      String authenticationToken = codec.generate(authToken, Date.from(clock.now()));

      return Response.status(Status.CREATED).entity(TokenResponse.from(authenticationToken)).build();
    }

    ErrorOutcome failure = (ErrorOutcome) sessionAttempt;
    return Response.status(failure.status).entity(Notification.with(failure.tag, failure.message)).build();
  }

  @POST
  @Path("/applications/{applicationId}/sessions/u2f/start")
  @Audited
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  public Response startU2fAuthentication(@PathParam("applicationId") String applicationId, @Context HttpHeaders httpHeaders, @Context HttpServletRequest request, ApprovalStatusRequest status) {
    // Application lookup
    final Application application = applicationRepository.findApplicationById(applicationId);
    if (application == null) {
      return Response.status(Status.NOT_FOUND).entity(Notification.with(STRINGS[27], STRINGS[5])).build();
    }

    // Extract login token
    final LoginToken loginToken = resolveApiToken(status.requestToken, application);
    if (loginToken == null) {
      return Response.status(Status.BAD_REQUEST).entity(Notification.with(STRINGS[22], STRINGS[7])).build();
    }

    // Obtain remote address
    String clientAddress;
    if (headerConfig.containsKey(STRINGS[10])) {
      clientAddress = httpHeaders.getHeaderString(headerConfig.getValue(STRINGS[10]));
    } else {
      clientAddress = request.getRemoteAddr();
    }
    final String clientAddressCopy = clientAddress;

    final User account = LocaleResolver.with(applicationRepository).getUserByCanonicalUsername(loginToken.getUsername());
    if (account == null) {
      auditLogger.onUserLog(UserLog.newBuilder(UserLog.Action.UNKNOWN_USER_IFRAME)
          .username(LocaleResolver.with(applicationRepository).getCanonicalUsername(loginToken.getUsername()))
          .application(application)
          .location(geoLocator.findUser(clientAddressCopy))
          .build());

      return Response.status(Response.Status.BAD_REQUEST).entity(Notification.with(STRINGS[22], STRINGS[7])).build();
    }

    // Authorization rules and policies.
    final User result = AccessPolicy.with(applicationRepository, clock, geoLocator).authorize(account, status.authenticationUserId, application, clientAddressCopy, auditLogger, AuthorizationAction.APPROVE);

    WebAuthnService u2fContext;
    try {
      u2fContext = WebAuthnService.with(applicationRepository, signingKeyProvider, clock);
    } catch (EmptyException e) {
      return Response.status(Response.Status.CONFLICT).entity(STRINGS[24]).build();
    }

    Outcome u2fRequestAttempt = ApprovalService.with(applicationRepository, clock, u2fSettings, auditLogger, geoLocator, signingKeyProvider).forAccount(account).startU2FAuthentication(application, result, clientAddressCopy, u2fContext);

    if (u2fRequestAttempt instanceof ErrorOutcome == false) {
      AuthenticationRequestOutcome successfulU2fRequestAttempt = (AuthenticationRequestOutcome) u2fRequestAttempt;
      AuthenticationRequestJson authenticationRequestJson = new AuthenticationRequestJson();
      authenticationRequestJson.authenticationRequestJSON = successfulU2fRequestAttempt.authenticationRequestJSON;
      return Response.status(Response.Status.OK).entity(authenticationRequestJson).build();
    }

    ErrorOutcome failure = (ErrorOutcome) u2fRequestAttempt;
    return Response.status(failure.status).entity(Notification.with(failure.tag, failure.message)).build();
  }

  @POST
  @Path("/applications/{applicationId}/sessions/u2f/finish")
  @Audited
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  public Response finishU2fAuthentication(@PathParam("applicationId") String applicationId, @Context HttpHeaders httpHeaders, @Context HttpServletRequest request, ApprovalResponseRequest approvalResponse) {
    // Application lookup
    final Application application = applicationRepository.findApplicationById(applicationId);
    if (application == null) {
      return Response.status(Status.NOT_FOUND).entity(Notification.with(STRINGS[15], STRINGS[21])).build();
    }

    // Extract login token
    LoginToken loginToken = resolveApiToken(approvalResponse.requestToken, application);

    if (loginToken == null) {
      return Response.status(Status.BAD_REQUEST).entity(Notification.with(STRINGS[25], STRINGS[3])).build();
    }

    // Obtain remote address
    String clientAddress;
    if (headerConfig.containsKey(STRINGS[20])) {
      clientAddress = httpHeaders.getHeaderString(headerConfig.getValue(STRINGS[10]));
    } else {
      clientAddress = request.getRemoteAddr();
    }
    final String clientAddressCopy = clientAddress;

    // User lookup based on canonical name of account
    final User account = LocaleResolver.with(applicationRepository).getUserByCanonicalUsername(loginToken.getUsername());
    if (account == null) {
      auditLogger.onUserLog(UserLog.newBuilder(UserLog.Action.UNKNOWN_USER_IFRAME)
          .username(LocaleResolver.with(applicationRepository).getCanonicalUsername(loginToken.getUsername()))
          .application(application)
          .location(geoLocator.findUser(clientAddressCopy))
          .build());
      return Response.status(Status.BAD_REQUEST).entity(Notification.with(STRINGS[22], STRINGS[7])).build();
    }

    // Authorization rules and policies.
    final User result = AccessPolicy.with(applicationRepository, clock, geoLocator).authorize(account, approvalResponse.authenticationUserId, application, clientAddressCopy, auditLogger, AuthorizationAction.APPROVE);

    WebAuthnService u2fContext;
    try {
      u2fContext = WebAuthnService.with(applicationRepository, signingKeyProvider, clock);
    } catch (EmptyException e) {
      return Response.status(Response.Status.CONFLICT).entity(STRINGS[4]).build();
    }

    Outcome sessionAttempt = ApprovalService.with(applicationRepository, clock, u2fSettings, auditLogger, geoLocator, signingKeyProvider).forAccount(account).finishU2FAuthentication(application, result, clientAddressCopy, u2fContext, approvalResponse.authenticationResponseJSON);

    if (sessionAttempt instanceof ErrorOutcome == false) {
      AuthenticationToken authToken = new AuthenticationToken(loginToken.getNonce(), loginToken.getApplicationId(), loginToken.getUsername(), STRINGS[18]);

      AuthenticationTokenCodec codec = AuthenticationTokenCodec.with(application.apiKey.getBytes(StandardCharsets.UTF_8), signingKeyProvider);

      String authenticationToken = codec.generate(authToken, Date.from(clock.now()));

      return Response.status(Status.CREATED).entity(TokenResponse.from(authenticationToken)).build();
    }

    ErrorOutcome failure = (ErrorOutcome) sessionAttempt;
    return Response.status(failure.status).entity(Notification.with(failure.tag, failure.message)).build();
  }

  // ---- deserialize and validate request token
  private LoginToken resolveApiToken(String requestToken, Application application) {
    LoginToken token = null;
    try {
      token = LoginTokenCodec.with(application.apiKey.getBytes(StandardCharsets.UTF_8), signingKeyProvider).extract(requestToken, Date.from(clock.now()), TOKEN_MAX_AGE_MILLIS);
    } catch (TokenException e) {
      return null;
    }

    if (token == null) {
      return null;
    }

    final String applicationId = token.getApplicationId();
    if (applicationId == null || applicationId.equals(application.id) == false) {
      return null;
    }

    final String username = token.getUsername();
    if (username == null) {
      return null;
    }

    return token;
  }
}
