/*
 * Serves the browser-embedded login flow as JAX-RS POST endpoints scoped to one application:
 * listing authentication options, sending one-time passcodes, approving a session by passcode, and
 * running a two-step U2F challenge. Every endpoint first loads the application from the path, then
 * resolves the request token to a stored login transaction through findTransaction, then takes the
 * client address from a configured header or from the socket's remote address, then has
 * AccessPolicy authorize the acting user. The session and U2F-finish endpoints record the approval
 * time on the transaction, persist it and answer 201 with a newly signed transaction token. Error
 * tags and messages come from the strings table, which the static initializer fills once when the
 * class loads, before any request is served.
 */
package com.zenmetor.managed.iframe;

import com.zenmetor.managed.api.payload.AuthenticationOptions;
import com.zenmetor.managed.api.payload.AuthenticationRequest;
import com.zenmetor.managed.api.payload.AuthenticationRequestJson;
import com.zenmetor.managed.api.payload.ApprovalPollRequest;
import com.zenmetor.managed.api.payload.ApprovalResponseRequest;
import com.zenmetor.managed.api.payload.ApprovalStatusRequest;
import com.zenmetor.managed.api.payload.ExtendedUserDeliveryInfo;
import com.zenmetor.managed.api.payload.Notification;
import com.zenmetor.managed.api.payload.SuccessResponse;
import com.zenmetor.managed.api.payload.TokenResponse;
import com.zenmetor.managed.api.token.TokenException;
import com.zenmetor.managed.api.token.TransactionRecord;
import com.zenmetor.managed.api.token.TransactionRecordCodec;
import com.zenmetor.managed.api.token.TransactionTokenCodec;
import com.zenmetor.managed.approval.AccessPolicy;
import com.zenmetor.managed.approval.ApprovalService;
import com.zenmetor.managed.approval.AuthenticationRequestOutcome;
import com.zenmetor.managed.approval.AuthorizationAction;
import com.zenmetor.managed.approval.ErrorOutcome;
import com.zenmetor.managed.approval.FailureResult;
import com.zenmetor.managed.approval.LocaleResolver;
import com.zenmetor.managed.approval.OtpSender;
import com.zenmetor.managed.approval.Outcome;
import com.zenmetor.managed.approval.Result;
import com.zenmetor.managed.server.rest.config.ApiSecured;
import com.zenmetor.managed.server.rest.config.Audited;
import com.zenmetor.managed.f.Application;
import com.zenmetor.managed.f.LoginTCTransaction;
import com.zenmetor.managed.f.PolicySettings;
import com.zenmetor.managed.f.User;
import com.zenmetor.managed.f.UserLog;
import com.zenmetor.managed.otp.GeoPolicyEvaluator;
import com.zenmetor.managed.otp.PolicyResolver;
import com.zenmetor.managed.otp.EmptyException;
import com.zenmetor.managed.policy.TimePolicyEvaluator;
import com.zenmetor.managed.otp.WebAuthnService;
import com.zenmetor.managed.audit.Authenticator2;
import com.zenmetor.managed.audit.AuditListener;
import com.zenmetor.managed.audit.StateCodec;
import com.zenmetor.managed.audit.TimeSource;
import com.zenmetor.managed.audit.ManagedRepository;
import com.zenmetor.managed.audit.SmtpSessionFactory;
import com.zenmetor.managed.audit.ConfigSource;
import com.zenmetor.managed.audit.EntityLookup;
import com.zenmetor.managed.audit.KeyPairData;
import com.zenmetor.managed.audit.BytesHandler;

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

import java.util.Date;
import java.util.Locale;
import java.util.stream.Collectors;
import java.util.stream.Stream;

@Path("/iframe/t")
@ApplicationScoped
@ApiSecured
public class IframeResource {

	/**
	 * Maximum age handed to the token codec when reading request tokens: 60 * 60 * 1000 =
	 * 3,600,000 ms, which is one hour.
	 */
	private static final long TRANSACTION_TTL_MS = 60 * 60 * 1000L;
	/**
	 * Final and static, so it must be assigned exactly once, in the static initializer, after the
	 * strings table has been filled.
	 */
	private static final String LOOKUP_KEY;

	/**
	 * Repository for application and transaction lookups and for persisting approvals; it is also
	 * passed to every policy and approval helper these endpoints build.
	 */
	@Inject
	private ManagedRepository databaseService;

	/**
	 * Single source of the current time, used for token age checks, time policy, approval stamps
	 * and token issue dates.
	 */
	@Inject
	private TimeSource clock;

	@Inject
	private BytesHandler randomService;

	@Inject
	private SmtpSessionFactory emailService;

	@Inject
	private Authenticator2 accountProvider;

	@Inject
	private StateCodec challengeStore;

	@Inject
	private AuditListener auditLog;

	/**
	 * The same private key both reads incoming request tokens in findTransaction and signs the
	 * outgoing transaction tokens.
	 */
	@Inject
	private KeyPairData keyProvider;

	@Inject
	private EntityLookup geoLocator;

	/**
	 * Whether a certain key is present here decides if the client address comes from a request
	 * header (whose name is the value under that key) or from the socket address.
	 */
	@Inject
	private ConfigSource featureFlags;

	/**
	 * Returns the authentication methods, accounts and locale settings for a transaction, but only
	 * after a chain of policy checks passes. Each check returns early; the first one that fails
	 * decides the status: 404 for an unknown application, 403 for one reserved request token
	 * value, 400 for an unusable transaction, then 403 for time, location, velocity, suspended or
	 * revoked denials. Each denial after the transaction is found is logged to the audit listener
	 * before the response is built.
	 */
	@Audited
	@POST
	@Path("/applications/{applicationId}/request")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response requestAuthentication(
		@PathParam("applicationId") String applicationId,
		@Context HttpHeaders headers,
		@Context HttpServletRequest request,
		AuthenticationRequest authRequest
	) {

		Application application = databaseService.findApplicationById(applicationId);
		if (application == null) return Response.status(Response.Status.NOT_FOUND).entity(Notification.with(strings[5], strings[13])).build();
		// Calling equals on the table entry rather than on the request field keeps a null
		// requestToken from throwing; it just compares false. No transaction exists yet, so only
		// the application-level policy supplies the logo type.
		if (strings[6].equals(authRequest.requestToken)) {
			PolicySettings policySettings = PolicyResolver.with(databaseService).getPolicySettings(application);
			return Response.status(Response.Status.FORBIDDEN).entity(Notification.with(strings[7], strings[9], policySettings.iframeLogoType.name())).build();
		}

		// Client address comes from a configured header when enabled
		String clientAddress;
		// The header value is taken as given; if the configured header is missing, getHeaderString
		// yields null and that null is what reaches the policy checks.
		if (featureFlags.containsKey(strings[23])) {
			clientAddress = headers.getHeaderString(featureFlags.getValue(strings[23]));
		} else {
			clientAddress = request.getRemoteAddr();
		}

		// A null here covers every failure findTransaction can hit: an unreadable or rejected
		// token, an unknown transaction id, a transaction of another application, or one with no
		// user. All of them map to the same 400.
		LoginTCTransaction transaction = this.findTransaction(authRequest.requestToken, application);
		if (transaction == null) return Response.status(Response.Status.BAD_REQUEST).entity(Notification.with(strings[25], strings[2])).build();

		User user = transaction.user;
		AccessPolicy policyChecker = AccessPolicy.with(databaseService, clock, geoLocator);
		// The result can differ from the transaction's user when authenticationUserId names
		// someone else. It is used for the methods and accounts below, while the time, geo and
		// state checks keep using transaction.user.
		User authenticationUser = policyChecker.authorize(user, authRequest.authenticationUserId, application, clientAddress, auditLog, AuthorizationAction.REQUEST);
		// Unlike the earlier lookup that takes only the application, this resolves settings for
		// the specific user and application pair.
		PolicySettings policySettings = PolicyResolver.with(databaseService).getPolicySettings(transaction.user, transaction.application);
		// One builder is shared by all the denial branches, which is safe because at most one of
		// them runs before returning. The location is set here, and the geo branches set it again
		// with the same lookup.
		UserLog.Builder logger = new UserLog.Builder().location(geoLocator.findUser(clientAddress));
		PolicySettings.PolicyEffect timeEffect = TimePolicyEvaluator.with(clock).getTimeEffect(policySettings);
		// Order of checks: time window, location, velocity, suspended, revoked. Because the first
		// DENY returns, a user who is both outside the time window and suspended is logged only as
		// a time denial.
		if (timeEffect == PolicySettings.PolicyEffect.DENY) {
			auditLog.onUserLog(logger.action(UserLog.Action.USER_REQUEST_DENIED_TIME).user(transaction.user).application(application).build());
			return Response.status(Response.Status.FORBIDDEN).entity(Notification.with(strings[20], strings[18], policySettings.iframeLogoType.name())).build();
		}
		if (GeoPolicyEvaluator.with(geoLocator, clock).getEffectForLocation(clientAddress, policySettings) == PolicySettings.PolicyEffect.DENY) {
			auditLog.onUserLog(logger.action(UserLog.Action.USER_REQUEST_DENIED_GEO_LOCATION).user(transaction.user).application(application).location(geoLocator.findUser(clientAddress)).build());
			return Response.status(Response.Status.FORBIDDEN).entity(Notification.with(strings[17], strings[12], policySettings.iframeLogoType.name())).build();
		}
		if (GeoPolicyEvaluator.with(geoLocator, clock).getEffectForVelocity(clientAddress, transaction.user, policySettings) == PolicySettings.PolicyEffect.DENY) {
			auditLog.onUserLog(logger.action(UserLog.Action.USER_REQUEST_DENIED_GEO_VELOCITY).user(transaction.user).application(application).location(geoLocator.findUser(clientAddress)).build());
			return Response.status(Response.Status.FORBIDDEN).entity(Notification.with(strings[10], strings[0], policySettings.iframeLogoType.name())).build();
		}
		if (transaction.user.state == User.State.SUSPENDED) {
			auditLog.onUserLog(logger.action(UserLog.Action.USER_REQUEST_DENIED_SUSPENDED).user(transaction.user).application(application).build());
			return Response.status(Response.Status.FORBIDDEN).entity(Notification.with(strings[4], strings[1], policySettings.iframeLogoType.name())).build();
		}
		if (transaction.user.state == User.State.REVOKED) {
			auditLog.onUserLog(logger.action(UserLog.Action.USER_REQUEST_DENIED_REVOKED).user(transaction.user).application(application).build());
			return Response.status(Response.Status.FORBIDDEN).entity(Notification.with(strings[15], strings[11], policySettings.iframeLogoType.name())).build();
		}
		// Called before getMethods and getAccounts, so whatever preparation it does for this user
		// pair and client source/version happens before the options are read.
		policyChecker.prepareMethods(user, authenticationUser, application, randomService, auditLog, authRequest.source, authRequest.version);
		AuthenticationOptions options = new AuthenticationOptions();
		options.authenticationMethods = policyChecker.getMethods(user, authenticationUser, application, accountProvider, authRequest.source, authRequest.version, authRequest.useU2FToken);
		// The requested locale is matched against what the policy supports, then serialized as a
		// language tag such as "en-US".
		options.locale = LocaleResolver.with(databaseService).getSupportedLocale(authRequest.locale, policySettings).toLanguageTag();
		// Splits on bare commas without trimming: "en,fr" gives ["en", "fr"], but "en, fr" keeps
		// the leading space in " fr".
		options.supportedLocales = Stream.of(policySettings.iframeLocaleLanguageTags.split(",")).collect(Collectors.toList());
		options.iframeLogoType = policySettings.iframeLogoType.name();
		// Echoing the resolved id lets the client send it back as authenticationUserId on the OTP,
		// session and U2F calls.
		options.authenticationUserId = authenticationUser.id;
		options.authenticationAccounts = policyChecker.getAccounts(user, application, accountProvider, randomService, auditLog, clientAddress, authRequest.source, authRequest.version, authRequest.useU2FToken);
		return Response.status(Response.Status.OK).entity(options).build();

	}

	/**
	 * Sends a one-time passcode for the authorized user through the channel and device named in
	 * the request, localized to the resolved locale. This endpoint runs no time, geo or user-state
	 * checks itself; any refusal comes back from OtpSender as a FailureResult, whose status, tag
	 * and message become the response. Any other result answers 200.
	 */
	@Audited
	@POST
	@Path("/applications/{applicationId}/otp")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response requestOtp(
		@PathParam("applicationId") String applicationId,
		@Context HttpHeaders headers,
		@Context HttpServletRequest request,
		ExtendedUserDeliveryInfo otpRequest
	) {

		Application application = databaseService.findApplicationById(applicationId);
		if (application == null) return Response.status(Response.Status.NOT_FOUND).entity(Notification.with(strings[5], strings[13])).build();

		// Here the transaction is resolved before the client address is read; the two steps do not
		// depend on each other, so the order does not change the result.
		LoginTCTransaction transaction = this.findTransaction(otpRequest.requestToken, application);
		if (transaction == null) return Response.status(Response.Status.BAD_REQUEST).entity(Notification.with(strings[25], strings[2])).build();

		String clientAddress;
		if (featureFlags.containsKey(strings[23])) {
			clientAddress = headers.getHeaderString(featureFlags.getValue(strings[23]));
		} else {
			clientAddress = request.getRemoteAddr();
		}

		User user = transaction.user;
		AccessPolicy policy = AccessPolicy.with(databaseService, clock, geoLocator);
		User authenticationUser = policy.authorize(user, otpRequest.authenticationUserId, application, clientAddress, auditLog, AuthorizationAction.OTP);
		PolicySettings policySettings = PolicyResolver.with(databaseService).getPolicySettings(transaction.user, transaction.application);
		Locale locale = LocaleResolver.with(databaseService).getSupportedLocale(otpRequest.localeTag, policySettings);
		// forAccount binds the transaction's user as the account, while sendOtp receives the
		// possibly different authenticationUser as the recipient of the passcode.
		Result result = OtpSender.with(databaseService, clock, emailService, accountProvider, randomService, auditLog, geoLocator).forAccount(user).sendOtp(application, authenticationUser, clientAddress, otpRequest.otpType, otpRequest.deviceId, otpRequest.phoneLast4Digits, locale);

		if (result instanceof FailureResult) {
			FailureResult failure = (FailureResult) result;
			return Response.status(failure.status).entity(Notification.with(failure.tag, failure.message)).build();
		}
		return Response.status(Response.Status.OK).entity(new SuccessResponse()).build();

	}

	/**
	 * Verifies the submitted passcode, bypass code or passcode-grid response through
	 * ApprovalService. On success it marks the transaction approved and returns a signed token
	 * naming the transaction id. Error outcomes carry their own HTTP status, tag and message
	 * straight into the response.
	 */
	@Audited
	@POST
	@Path("/applications/{applicationId}/session")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response createSession(
		@PathParam("applicationId") String applicationId,
		@Context HttpHeaders headers,
		@Context HttpServletRequest request,
		ApprovalPollRequest approvalPollRequest
	) {

		Application application = databaseService.findApplicationById(applicationId);
		if (application == null) return Response.status(Response.Status.NOT_FOUND).entity(Notification.with(strings[21], strings[16])).build();

		LoginTCTransaction transaction = this.findTransaction(approvalPollRequest.requestToken, application);
		if (transaction == null) return Response.status(Response.Status.BAD_REQUEST).entity(Notification.with(strings[19], strings[22])).build();

		String clientAddress;
		// The presence check and the header-name lookup here use different table entries.
		if (featureFlags.containsKey(strings[8])) {
			clientAddress = headers.getHeaderString(featureFlags.getValue(strings[23]));
		} else {
			clientAddress = request.getRemoteAddr();
		}

		User user = transaction.user;
		AccessPolicy policy = AccessPolicy.with(databaseService, clock, geoLocator);
		User authenticationUser = policy.authorize(user, approvalPollRequest.authenticationUserId, application, clientAddress, auditLog, AuthorizationAction.APPROVE);
		Outcome outcome = ApprovalService.with(databaseService, clock, challengeStore, auditLog, geoLocator, randomService).forAccount(user).createSession(application, authenticationUser, clientAddress, approvalPollRequest.otp, approvalPollRequest.bypassCode, approvalPollRequest.passcodeGridChallengeResponse);

		if (outcome instanceof ErrorOutcome) {
			ErrorOutcome errorOutcome = (ErrorOutcome) outcome;
			return Response.status(errorOutcome.status).entity(Notification.with(errorOutcome.tag, errorOutcome.message)).build();
		}

		// The transaction records authenticationUserId only when someone other than the
		// transaction's user approved; otherwise the field keeps whatever value it already had.
		if (!user.equals(authenticationUser)) transaction.authenticationUserId = authenticationUser.id;

		// The approval stamp is set before persist so the stored row carries it. clock.now() is
		// read again for the token date, so the two instants can differ slightly.
		transaction.tsApproved = clock.now().toEpochMilli();
		databaseService.persist(transaction);

		// The token wraps only the transaction id, signed with the key that findTransaction also
		// uses, and is dated at the current instant.
		String transactionToken = TransactionRecordCodec.with(keyProvider.getPrivateKey(), randomService)
				.generate(new TransactionRecord(transaction.id), Date.from(clock.now()));

		return Response.status(Response.Status.CREATED).entity(TokenResponse.from(transactionToken)).build();

	}

	/**
	 * First half of U2F: it builds a WebAuthn context and asks ApprovalService for a challenge,
	 * returning the challenge JSON for the browser. If building the context throws EmptyException,
	 * it answers 409 with a plain string body instead of a Notification.
	 */
	@POST
	@Path("/applications/{applicationId}/sessions/u2f/start")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces({ MediaType.APPLICATION_JSON, "application/vnd.logintc.v1+json" })
	@Audited
	public Response startU2f(
		@PathParam("applicationId") String applicationId,
		@Context HttpHeaders headers,
		@Context HttpServletRequest request,
		ApprovalStatusRequest approvalStatusRequest
	) {
		{
			Application application = databaseService.findApplicationById(applicationId);

			if (application == null) {
				return Response.status(Response.Status.NOT_FOUND).entity(Notification.with(strings[5], strings[13])).build();
			}

			LoginTCTransaction transaction = this.findTransaction(approvalStatusRequest.requestToken, application);

			if (transaction == null) {
				return Response.status(Response.Status.BAD_REQUEST).entity(Notification.with(strings[25], strings[2])).build();
			}

			final String clientAddress = this.featureFlags.containsKey(strings[23])
					? headers.getHeaderString(this.featureFlags.getValue(strings[23]))
					: request.getRemoteAddr();

			final User user = transaction.user;
			final AccessPolicy policyChecker = AccessPolicy.with(this.databaseService, this.clock, this.geoLocator);
			final User authenticationUser = policyChecker.authorize(
					user,
					approvalStatusRequest.authenticationUserId,
					application,
					clientAddress,
					this.auditLog,
					AuthorizationAction.APPROVE);

			WebAuthnService u2fContextFactory;

			try {
				u2fContextFactory = WebAuthnService.with(this.databaseService, this.randomService, this.clock);
			} catch (EmptyException e) {
				return Response.status(Response.Status.CONFLICT).entity(strings[24]).build();
			}

			// The service is built with the same collaborators as in createSession; only the start
			// call differs, and it takes the WebAuthn context built just above.
			Outcome outcome = ApprovalService.with(
					this.databaseService,
					this.clock,
					this.challengeStore,
					this.auditLog,
					this.geoLocator,
					this.randomService)
					.forAccount(user)
					.startU2FAuthentication(
							application,
							authenticationUser,
							clientAddress,
							u2fContextFactory);

			if (outcome instanceof ErrorOutcome) {
				final ErrorOutcome u2fAuthenticationError = (ErrorOutcome) outcome;
				return Response.status(u2fAuthenticationError.status)
						.entity(Notification.with(u2fAuthenticationError.tag, u2fAuthenticationError.message))
						.build();
			}

			final AuthenticationRequestJson u2fAuthenticationRequest = new AuthenticationRequestJson();
			// Any outcome that is not an ErrorOutcome is cast to AuthenticationRequestOutcome; a
			// different Outcome type would throw ClassCastException here.
			u2fAuthenticationRequest.authenticationRequestJSON = ((AuthenticationRequestOutcome) outcome).authenticationRequestJSON;

			return Response.status(Response.Status.OK).entity(u2fAuthenticationRequest).build();
		}
	}

	/**
	 * Second half of U2F: it checks the browser's authenticationResponseJSON against the challenge
	 * issued by startU2f, then finishes exactly as createSession does. That means recording a
	 * differing authenticating user, stamping tsApproved, persisting, and answering 201 with a
	 * signed transaction token.
	 */
	@POST
	@Path("/applications/{applicationId}/sessions/u2f/finish")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces({ MediaType.APPLICATION_JSON, "application/vnd.logintc.v1+json" })
	@Audited
	public Response finishU2f(
		@PathParam("applicationId") String applicationId,
		@Context HttpHeaders headers,
		@Context HttpServletRequest request,
		ApprovalResponseRequest approvalResponseRequest
	) {
		{
			Application application = databaseService.findApplicationById(applicationId);

			if (application == null) {
				return Response.status(Response.Status.NOT_FOUND).entity(Notification.with(strings[5], strings[13])).build();
			}

			LoginTCTransaction transaction = this.findTransaction(approvalResponseRequest.requestToken, application);

			if (transaction == null) {
				return Response.status(Response.Status.BAD_REQUEST).entity(Notification.with(strings[25], strings[2])).build();
			}

			final String clientAddress = this.featureFlags.containsKey(strings[23])
					? headers.getHeaderString(this.featureFlags.getValue(strings[23]))
					: request.getRemoteAddr();

			final User user = transaction.user;
			final AccessPolicy policyChecker = AccessPolicy.with(databaseService, clock, geoLocator);
			final User authenticationUser = policyChecker.authorize(
					user,
					approvalResponseRequest.authenticationUserId,
					application,
					clientAddress,
					auditLog,
					AuthorizationAction.APPROVE);

			WebAuthnService u2fContextFactory;

			try {
				u2fContextFactory = WebAuthnService.with(databaseService, randomService, clock);
			} catch (EmptyException e) {
				// The same 409 handling as startU2f, but it uses a different table entry for the
				// body.
				return Response.status(Response.Status.CONFLICT).entity(strings[3]).build();
			}

			Outcome createSessionOutcome = ApprovalService.with(databaseService, clock, challengeStore, auditLog, geoLocator, randomService).forAccount(user).finishU2FAuthentication(application, authenticationUser, clientAddress, u2fContextFactory, approvalResponseRequest.authenticationResponseJSON);

			if (createSessionOutcome instanceof ErrorOutcome) {
				final ErrorOutcome createSessionError = (ErrorOutcome) createSessionOutcome;
				return Response.status(createSessionError.status)
						.entity(Notification.with(createSessionError.tag, createSessionError.message))
						.build();
			}

			// Same rule as in createSession: the field is overwritten only when the approver
			// differs from the transaction's user.
			if (!user.equals(authenticationUser)) {
				transaction.authenticationUserId = authenticationUser.id;
			}

			transaction.tsApproved = clock.now().toEpochMilli();
			databaseService.persist(transaction);

			final String transactionToken = TransactionRecordCodec.with(keyProvider.getPrivateKey(), randomService).generate(new TransactionRecord(transaction.id), Date.from(clock.now()));

			return Response.status(Response.Status.CREATED).entity(TokenResponse.from(transactionToken)).build();
		}
	}

	/**
	 * Turns a request token into its login transaction, or returns null. The codec reads the token
	 * with the private key and checks it against the current time and the one-hour TTL; any
	 * TokenException becomes null instead of propagating. Callers treat every null as a bad
	 * request.
	 */
	private LoginTCTransaction findTransaction(final String requestToken, final Application application) {
		{
			String transactionId;

			try {
				transactionId = TransactionTokenCodec.with(keyProvider.getPrivateKey(), randomService)
						.extract(requestToken, Date.from(clock.now()), TRANSACTION_TTL_MS)
						.getTransactionId();
			} catch (TokenException e) {
				return null;
			}

			// The token only carries the id; the transaction itself is always reloaded from the
			// repository, so its current state is used.
			final LoginTCTransaction transaction = databaseService.findLoginTransaction(transactionId);
			// The null check comes first so the short-circuit never dereferences a missing
			// transaction. The equality check ties the transaction to the application in the
			// request path, so a token for one application resolves to nothing under another.
			final boolean isTransactionValid = transaction != null
					&& transaction.application.equals(application)
					&& transaction.user != null;

			if (!isTransactionValid) {
				return null;
			}

			return transaction;
		}
	}

	/**
	 * Table of 26 message and key strings, read by index throughout the endpoints; it is filled
	 * only in the static initializer.
	 */
	private static final String[] strings;

	// Decodes the string table: each chunk is XORed with its block key and a repeating 7-value pattern
	static {
		// Index i within a chunk uses pattern[i % 7], so index 8 uses pattern[1] again.
		final int[] pattern = { 80, 107, 107, 53, 45, 3, 61 };
		// Sized for exactly 26 entries; producing more chunks than that would throw
		// ArrayIndexOutOfBoundsException at the count++ store.
		String[] decoded = new String[26];
		int count = 0;
		String data = "";
		int dataLength = data.length();
		// The first chunk's length and the block key start fixed. Each later length is read from
		// the single character that follows the previous chunk.
		int chunkLength = 35;
		int key = 52;
		// Starting at -1 and incrementing at the top of the loop skips the length character. The
		// first chunk is [0, 35); position then becomes 35, charAt(35) gives length L, and the
		// next chunk is [36, 36 + L).
		int position = -1;
		boolean lastBlock = false;
		while (true) {
			position++;
			char[] chars = data.substring(position, position + chunkLength).toCharArray();
			int index = 0;
			do {
				// Each character is XORed with the block key combined with the pattern entry for
				// its index, so the mask repeats every seven characters within a block.
				chars[index] = (char) (chars[index] ^ (key ^ pattern[index % 7]));
				index++;
			} while (index < chars.length);
			// interning makes each table entry the canonical pooled instance of its text.
			decoded[count++] = new String(chars).intern();
			position += chunkLength;
			// A length character is read only while position is still inside the current block's
			// data.
			if (position < dataLength) {
				chunkLength = data.charAt(position);
			} else if (lastBlock) {
				break;
			} else {
				lastBlock = true;
				data = "";
				dataLength = data.length();
				chunkLength = 21;
				key = 74;
				position = -1;
			}
		}
		// Published only once all chunks have been processed, so no endpoint can see a partly
		// filled table.
		strings = decoded;
		// Must follow the assignment of strings, since it reads an entry of the finished table.
		LOOKUP_KEY = strings[14];
	}
}
