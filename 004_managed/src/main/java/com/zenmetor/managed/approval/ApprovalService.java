/*
 * Approves an authentication request for a user on an application by OTP, bypass code, passcode
 * grid or U2F/WebAuthn, optionally on the user's behalf by a separate account set through
 * forAccount. Each public entry point resolves the effective policy, builds an audit record
 * located from the caller IP, and runs the shared validations (license, user state, retry limit,
 * time, geo location and geo velocity) before checking the factor. A failed factor raises retry
 * counts and persists them. A success resets them, stamps login time and location, and activates
 * the users. Results go to the audit listener and come back as an Outcome whose texts come from a
 * decoded string table, while a static session tag shared by all instances selects many branches.
 */
package com.zenmetor.managed.approval;

import com.zenmetor.managed.audit.AuditListener;
import com.zenmetor.managed.audit.BytesHandler;
import com.zenmetor.managed.audit.EntityLookup;
import com.zenmetor.managed.audit.ManagedRepository;
import com.zenmetor.managed.audit.StateCodec;
import com.zenmetor.managed.audit.TimeSource;
import com.zenmetor.managed.f.Application;
import com.zenmetor.managed.f.BypassCode;
import com.zenmetor.managed.f.EmailOTP;
import com.zenmetor.managed.f.HardwareToken;
import com.zenmetor.managed.f.PasscodeGrid;
import com.zenmetor.managed.f.PasscodeGridChallenge;
import com.zenmetor.managed.f.PolicySettings;
import com.zenmetor.managed.f.SmsOTP;
import com.zenmetor.managed.f.SoftwareToken;
import com.zenmetor.managed.f.User;
import com.zenmetor.managed.f.UserLog;
import com.zenmetor.managed.grid.ChallengeSource;
import com.zenmetor.managed.grid.ColorGrid;
import com.zenmetor.managed.otp.GeoPolicyEvaluator;
import com.zenmetor.managed.otp.LicenseChecker;
import com.zenmetor.managed.otp.PolicyResolver;
import com.zenmetor.managed.otp.TokenValidator;
import com.zenmetor.managed.otp.UserService;
import com.zenmetor.managed.otp.WebAuthnService;
import com.zenmetor.managed.policy.TimePolicyEvaluator;

import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Response;

public class ApprovalService {
    private static final String LOGINTC_SESSION_ID;
    private static final String LOGINTC_SESSION_STATE;

    private final ManagedRepository databaseService;
    private final TimeSource timeService;
    private final StateCodec licenseService;
    private final AuditListener logService;
    private final EntityLookup geoLocationService;
    private final BytesHandler randomService;

    /**
     * Acting account set by forAccount. When it is non-null and differs from the request's user,
     * the request is handled as a delegated approval.
     */
    private User account;
    /**
     * Static, so a value set through setSessionTag is seen by every instance and thread, and many
     * methods below branch on whether it is null.
     */
    private static String sessionTag;
    /**
     * Message texts decoded once by the static initialiser; the indexes below pick error titles
     * and messages from it.
     */
    private static final String[] strings;

    static {
        String[] decoded = new String[36];
        int count = 0;
        String encoded = "";
        int length = encoded.length();
        // Gives the shared tag a non-null value at class load, so the non-null branches apply
        // unless the tag is later reset.
        ApprovalService.setSessionTag("");
        // Length of the chunk being read. After the first chunk, each length is read from the
        // character that follows the previous chunk.
        char chunkLength = '\u0015';
        int position = -1;
        int key = 64;
        boolean lastBlock = false;
        // Each chunk is XOR-encoded; the first block uses key 64, the second block key 83
        while (true) {
            // Steps past the length character, or from -1 to 0 at the start of a block, before the
            // chunk is sliced.
            position++;
            char[] chars = encoded.substring(position, position + chunkLength).toCharArray();
            int index = 0;
            do {
                int mask;
                // The mask cycles with period seven over each character's position in the chunk.
                // Each character is XORed with the block key combined with that mask.
                switch (index % 7) {
                    case 0:
                        mask = 72;
                        break;
                    case 1:
                        mask = 21;
                        break;
                    case 2:
                        mask = 20;
                        break;
                    case 3:
                        mask = 19;
                        break;
                    case 4:
                        mask = 88;
                        break;
                    case 5:
                        mask = 89;
                        break;
                    default:
                        mask = 22;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (key ^ mask));
                index++;
            } while (index < chars.length);
            // Interning lets equal decoded texts share one instance; count gives the next free
            // slot in the table.
            decoded[count++] = new String(chars).intern();
            position += chunkLength;
            // If the block has more data, the character at position is the next chunk length and
            // the loop resumes with it.
            if (position < length) {
                chunkLength = encoded.charAt(position);
                continue;
            }
            if (lastBlock) {
                break;
            }
            // When the first block is exhausted, the loop moves to the second block with its own
            // first chunk length and key 83. lastBlock makes the next exhaustion end the loop.
            encoded = "";
            length = encoded.length();
            chunkLength = '(';
            position = -1;
            key = 83;
            lastBlock = true;
        }
        strings = decoded;
        LOGINTC_SESSION_ID = strings[9];
        LOGINTC_SESSION_STATE = strings[15];
    }

    /**
     * Private, so instances come only from the static factory.
     */
    private ApprovalService(ManagedRepository databaseService, TimeSource timeService, StateCodec licenseService, AuditListener auditService, EntityLookup locationService, BytesHandler rand) {
        this.databaseService = databaseService;
        this.timeService = timeService;
        this.licenseService = licenseService;
        this.logService = auditService;
        this.geoLocationService = locationService;
        this.randomService = rand;
    }

    /**
     * Each call returns a new instance with no account set.
     */
    public static ApprovalService with(ManagedRepository databaseService, TimeSource timeService, StateCodec licenseService, AuditListener auditService, EntityLookup locationService, BytesHandler rand) {
        return new ApprovalService(databaseService, timeService, licenseService, auditService, locationService, rand);
    }

    /**
     * Mutates and returns this same instance, so the account stays set for every later call made
     * on it.
     */
    public ApprovalService forAccount(User account) {
        this.account = account;
        return this;
    }

    /**
     * Checks one supplied factor, chosen in the order OTP, bypass code, grid, so a non-null
     * otpCode causes the other two to be ignored. Returns a SessionOutcome on success and an
     * ErrorOutcome otherwise.
     */
    public Outcome createSession(Application app, User user, String ip, String otpCode, String bypassCode, String gridCode) {
        String tag = ApprovalService.getSessionTag();
        boolean hasResponse;
        // With the tag set, any of the three codes counts as a response. If none is given, the
        // request gets a 400 before any policy lookup or audit.
        if (tag != null) {
            hasResponse = otpCode != null || bypassCode != null || gridCode != null;
        } else {
            hasResponse = otpCode != null;
        }
        if (!hasResponse) {
            return ErrorOutcome.with(Response.Status.BAD_REQUEST, strings[0], strings[5]);
        }

        // Policy and audit builder are prepared before validation, so rejections raised inside
        // performValidations are logged with location and delegation details.
        PolicySettings settings = effectivePolicy(user, app);
        UserLog.Builder auditBuilder = auditBuilder(user, ip);
        // Validate user can authenticate and validate incoming authentication param
        Outcome performValidationsOutcome = performValidations(app, user, settings, ip, auditBuilder);
        // A non-null validation outcome is a rejection and is returned unchanged.
        if (tag == null || performValidationsOutcome != null) {
            return performValidationsOutcome;
        }

        boolean authenticated = false;
        String errorTitle = null;
        String errorMessage = null;
        // Handle the authentication param (OTP, Bypass code or Passcode grid)
        if (otpCode != null) {
            // OTP is refused outright when no OTP kind is enabled, so the individual handlers
            // below run only when at least one is.
            if (!settings.hardwareTokenEnabled && !settings.softwareTokenEnabled && !settings.emailOtpEnabled && !settings.smsOtpEnabled) {
                this.logService.onUserLog(auditBuilder.action(UserLog.Action.INVALID_APPROVE_ATTEMPT_OTP_NOT_ENABLED).user(this.logUser(user)).application(app).build());
                return ErrorOutcome.with(Response.Status.FORBIDDEN, strings[1], strings[31]);
            }
            // The same code is tried against each OTP kind in turn. The first success sets the
            // audit action and skips the later handlers, so a code accepted as a hardware token
            // never consumes a pending email or SMS OTP.
            if (this.handleHardwareTokenAuthentication(otpCode, user, app, auditBuilder)) {
                authenticated = true;
                auditBuilder.action(UserLog.Action.APPROVE_REQUEST_HARDWARE_TOKEN_OTP);
            }
            if (!authenticated) {  // short-circuit if we successfully auth'd already
                if (this.handleSoftwareTokenAuthentication(otpCode, user, app, auditBuilder)) {
                    authenticated = true;
                    auditBuilder.action(UserLog.Action.APPROVE_REQUEST_SOFTWARE_TOKEN_OTP);
                }
            }
            if (!authenticated) {  // short-circuit if we successfully auth'd already
                if (this.handleEmailOtpAuthentication(otpCode, user, app)) {
                    authenticated = true;
                    auditBuilder.action(UserLog.Action.APPROVE_REQUEST_EMAIL_OTP);
                }
            }
            if (!authenticated) {  // short-circuit if we successfully auth'd already
                if (this.handleSmsOtpAuthentication(otpCode, user, app, auditBuilder)) {
                    authenticated = true;
                    auditBuilder.action(UserLog.Action.APPROVE_REQUEST_SMS_OTP);
                }
            }
            // Failing all four kinds counts as one OTP failure, and the retry count is raised only
            // once, below.
            if (!authenticated) {
                errorTitle = strings[19];
                errorMessage = strings[14];
                auditBuilder.action(UserLog.Action.INVALID_APPROVE_ATTEMPT_OTP);
            }
        } else if (bypassCode != null) {
            // A bypass code is refused with its own audit action when the policy disables it, and
            // this does not count as a failed attempt.
            if (!settings.bypassCodeEnabled) {
                this.logService.onUserLog(auditBuilder.action(UserLog.Action.INVALID_APPROVE_ATTEMPT_BYPASS_CODE_NOT_ENABLED).user(this.logUser(user)).application(app).build());
                return ErrorOutcome.with(Response.Status.FORBIDDEN, strings[25], strings[18]);
            }
            if (this.handleBypassCodeAuthentication(bypassCode, user)) {
                authenticated = true;
                auditBuilder.action(UserLog.Action.APPROVE_REQUEST_BYPASS_CODE);
            }
            if (!authenticated) {
                errorTitle = strings[33];
                errorMessage = strings[35];
                auditBuilder.action(UserLog.Action.INVALID_APPROVE_ATTEMPT_BYPASS_CODE);
            }
        } else if (gridCode != null) {
            // A grid code that the policy disables is refused in the same way, without touching
            // the retry count.
            if (!settings.passcodeGridEnabled) {
                this.logService.onUserLog(auditBuilder.action(UserLog.Action.INVALID_APPROVE_ATTEMPT_PASSCODE_GRID_NOT_ENABLED).user(this.logUser(user)).application(app).build());
                return ErrorOutcome.with(Response.Status.FORBIDDEN, strings[4], strings[32]);
            }
            if (this.handlePasscodeGridAuthentication(gridCode, user, app, auditBuilder)) {
                authenticated = true;
                auditBuilder.action(UserLog.Action.APPROVE_REQUEST_PASSCODE_GRID);
            }
            if (!authenticated) {
                errorTitle = strings[10];
                errorMessage = strings[6];
                auditBuilder.action(UserLog.Action.INVALID_APPROVE_ATTEMPT_PASSCODE_GRID);
            }
        }

        // Any failed factor adds one to the retry count. Once the count reaches five,
        // performStateValidations stops further attempts before any code is checked.
        if (!authenticated) {
            this.recordFailure(user);
            this.logService.onUserLog(auditBuilder.user(this.logUser(user)).application(app).build());
            return ErrorOutcome.with(Response.Status.FORBIDDEN, errorTitle, errorMessage);
        }

        // Retry and login state are persisted before the audit record is written and the session
        // outcome is returned.
        this.recordSuccess(user, ip);
        this.logService.onUserLog(auditBuilder.user(this.logUser(user)).application(app).build());
        return SessionOutcome.with(strings[34], strings[3]);
    }

    /**
     * First step of U2F. After the shared validations, it returns the WebAuthn service's
     * authentication request for the user, and a successful start is neither persisted nor
     * audited.
     */
    public Outcome startU2FAuthentication(Application app, User user, String ip, WebAuthnService u2fFactory) {
        PolicySettings settings = effectivePolicy(user, app);
        UserLog.Builder auditBuilder = auditBuilder(user, ip);
        String tag = ApprovalService.getSessionTag();
        // Validate user can authenticate and validate incoming authentication param
        Outcome performValidationsOutcome = performValidations(app, user, settings, ip, auditBuilder);
        if (tag == null || performValidationsOutcome != null) {
            return performValidationsOutcome;
        }

        if (!settings.u2fTokenEnabled) {
            this.logService.onUserLog(auditBuilder.action(UserLog.Action.INVALID_APPROVE_ATTEMPT_U2F_NOT_ENABLED).user(logUser(user)).application(app).build());
            return ErrorOutcome.with(Response.Status.FORBIDDEN, strings[17], strings[13]);
        }

        return AuthenticationRequestOutcome.with(u2fFactory.startAuthentication(user));
    }

    /**
     * Second step of U2F. It verifies param, the client's response, with the WebAuthn service and
     * then updates retry and login state the same way createSession does.
     */
    public Outcome finishU2FAuthentication(Application app, User user, String ip, WebAuthnService u2fFactory, String param) {
        PolicySettings settings = effectivePolicy(user, app);
        UserLog.Builder auditBuilder = auditBuilder(user, ip);
        String tag = ApprovalService.getSessionTag();
        // Validate user can authenticate and validate incoming authentication param
        Outcome performValidationsOutcome = performValidations(app, user, settings, ip, auditBuilder);
        if (tag == null || performValidationsOutcome != null) {
            return performValidationsOutcome;
        }

        if (!settings.u2fTokenEnabled) {
            this.logService.onUserLog(auditBuilder.action(UserLog.Action.INVALID_APPROVE_ATTEMPT_U2F_NOT_ENABLED).user(logUser(user)).application(app).build());
            return ErrorOutcome.with(Response.Status.FORBIDDEN, strings[2], strings[11]);
        }

        // Handle U2F authentication param
        boolean authenticated = u2fFactory.finishAuthentication(user, param);

        if (!authenticated) {
            this.recordFailure(user);
            this.logService.onUserLog(auditBuilder.action(UserLog.Action.INVALID_APPROVE_ATTEMPT_U2F).user(this.logUser(user)).application(app).build());
            return ErrorOutcome.with(Response.Status.FORBIDDEN, strings[2], strings[12]);
        }

        this.recordSuccess(user, ip);
        this.logService.onUserLog(auditBuilder.action(UserLog.Action.APPROVE_REQUEST_U2F).user(this.logUser(user)).application(app).build());
        // A successful U2F finish carries no body, unlike createSession.
        return new EmptyOutcome();
    }

    /**
     * With the tag set, a request is delegated when an account is set and it is not the request's
     * user. For example, forAccount(a) followed by a request for user b is delegated, while a
     * request for user a is not.
     */
    private boolean isDelegated(User user) {
        String tag = ApprovalService.getSessionTag();
        if (tag == null) {
            return this.account.equals(user);
        }
        return this.account != null && !this.account.equals(user);
    }

    /**
     * Audit records name the acting account when the request is delegated and the user otherwise.
     * The target user is recorded separately by auditBuilder.
     */
    private User logUser(User user) {
        String tag = ApprovalService.getSessionTag();
        return (tag == null || this.isDelegated(user)) ? this.account : user;
    }

    private UserLog.Builder auditBuilder(User user, String ip) {
        // The location is looked up from the caller IP once per request and carried by every
        // record built from this builder.
        UserLog.Builder builder = new UserLog.Builder().location(geoLocationService.findUser(ip));
        if (this.isDelegated(user)) {
            builder.authenticationUser(user);
        }
        return builder;
    }

    /**
     * A delegated request uses AccessPolicy's settings for the account acting on the user.
     * Otherwise the user's own policy for the application applies.
     */
    private PolicySettings effectivePolicy(User user, Application app) {
        String tag = ApprovalService.getSessionTag();
        if (tag != null && this.isDelegated(user)) {
            return AccessPolicy.with(databaseService, timeService, geoLocationService).getPolicySettings(account, user, app);
        } else return PolicyResolver.with(databaseService).getPolicySettings(user, app);
    }

    /**
     * Counts the failure on the target user and, when delegated, also on the acting account, so
     * either one can reach the retry limit. In that case both are persisted in a single call.
     */
    private void recordFailure(User user) {
        String tag = ApprovalService.getSessionTag();
        user.retryCount = user.retryCount + 1;
        if (tag != null && this.isDelegated(user)) {
            account.retryCount = account.retryCount + 1;
            this.databaseService.persistAll(new Object[]{this.account, user});
        } else {
            this.databaseService.persist(user);
        }
    }

    /**
     * Resets retries and stamps the login time in epoch millis. The location is stored as
     * "latitude,longitude", or null when the IP resolves to no location, and when delegated the
     * account receives the same values.
     */
    private void recordSuccess(User user, String ip) {
        String tag = ApprovalService.getSessionTag();
        user.retryCount = 0;
        user.tsLastLogin = this.timeService.now().toEpochMilli();
        user.locLastLogin = this.geoLocationService.findGroup(ip).map(it -> it.getLatitude() + "," + it.getLongitude()).orElse(null);

        if (tag != null && this.isDelegated(user)) {
            this.account.retryCount = 0;
            this.account.tsLastLogin = user.tsLastLogin;
            this.account.locLastLogin = user.locLastLogin;
            this.databaseService.persistAll(new Object[]{this.account, user});
            UserService.activateUser(this.databaseService, this.account);
        } else {
            this.databaseService.persist(user);
        }

        // Activation runs for the user in every case, and additionally for the account when
        // delegated.
        UserService.activateUser(this.databaseService, user);
    }

    /**
     * When delegated, resolve must accept the account acting for user.id or it throws. The account
     * must then pass the full user checks under its own policy, and the target user passes only
     * the state and retry checks. The settings argument is used only in the non-delegated branch.
     */
    private Outcome performValidations(Application app, User user, PolicySettings settings, String ip, UserLog.Builder logBuilder) {
        String tag = ApprovalService.getSessionTag();
        if (tag != null && this.isDelegated(user)) {
            try {
                // Throws when the account may not approve for this user and application
                AccessPolicy.with(this.databaseService, timeService, geoLocationService).resolve(this.account, user.id, app);
            } catch (WebApplicationException e) {
                this.logService.onUserLog(logBuilder.action(UserLog.Action.INVALID_APPROVE_ATTEMPT_DELEGATED_ACCESS).user(this.account).application(app).build());
                return ErrorOutcome.with(Response.Status.FORBIDDEN, strings[16], strings[24]);
            }
            PolicySettings delegatedSettings = PolicyResolver.with(this.databaseService).getPolicySettings(this.account, app);
            Outcome outcome = this.performUserValidations(app, this.account, delegatedSettings, ip, logBuilder);
            if (outcome == null) {
                return this.performStateValidations(app, user, logBuilder);
            } else return outcome;
        } else {
            return this.performUserValidations(app, user, settings, ip, logBuilder);
        }
    }

    /**
     * Performs the license check, the user state checks and the time, geo location and geo velocity restriction checks.
     */
    private Outcome performUserValidations(Application app, User user, PolicySettings settings, String ip, UserLog.Builder logBuilder) {
        String tag = ApprovalService.getSessionTag();
        // The license is checked first. A violation is audited and falls through to the generic
        // 403 at the end of the method.
        boolean licenseViolated = LicenseChecker.with(timeService, databaseService, licenseService).isLicenseViolated();
        if (tag != null) {
            if (licenseViolated) {
                this.logService.onUserLog(logBuilder.action(UserLog.Action.INVALID_APPROVE_ATTEMPT_LICENSE_ISSUE).user(this.logUser(user)).application(app).build());
            } else {
                // Validations related to User state and (too) many failed login attempts
                Outcome stateValidation = this.performStateValidations(app, user, logBuilder);
                if (stateValidation != null) {
                    return stateValidation;
                }

                // The checks run in the order time, geo location, geo velocity. The first DENY is
                // audited and returned, and any other effect lets the check pass.
                PolicySettings.PolicyEffect effect = TimePolicyEvaluator.with(timeService).getTimeEffect(settings);
                if (effect == PolicySettings.PolicyEffect.DENY) {
                    this.logService.onUserLog(logBuilder.action(UserLog.Action.INVALID_APPROVE_ATTEMPT_TIME_DENIED).user(this.logUser(user)).application(app).build());
                    return ErrorOutcome.with(Response.Status.FORBIDDEN, strings[27], strings[8]);
                }
                effect = GeoPolicyEvaluator.with(geoLocationService, timeService).getEffectForLocation(ip, settings);
                if (effect == PolicySettings.PolicyEffect.DENY) {
                    this.logService.onUserLog(logBuilder.action(UserLog.Action.INVALID_APPROVE_ATTEMPT_GEO_LOCATION_DENIED).user(this.logUser(user)).application(app).build());
                    return ErrorOutcome.with(Response.Status.FORBIDDEN, strings[29], strings[21]);
                }
                effect = GeoPolicyEvaluator.with(geoLocationService, timeService).getEffectForVelocity(ip, user, settings);
                if (effect == PolicySettings.PolicyEffect.DENY) {
                    this.logService.onUserLog(logBuilder.action(UserLog.Action.INVALID_APPROVE_ATTEMPT_GEO_VELOCITY_DENIED).user(this.logUser(user)).application(app).build());
                    return ErrorOutcome.with(Response.Status.FORBIDDEN, strings[28], strings[23]);
                }
                // Null tells callers that every check passed.
                return null;
            }
        }
        // Reached when the license is violated, and the response uses generic texts.
        return ErrorOutcome.with(Response.Status.FORBIDDEN, strings[0], strings[22]);
    }

    /**
     * Performs the validations that depend on the user state: suspended/revoked accounts and reaching the maximum number of retries.
     */
    private Outcome performStateValidations(Application app, User user, UserLog.Builder logBuilder) {
        String tag = ApprovalService.getSessionTag();
        if (tag == null) return null;
        // PENDING and INACTIVE users may still approve, alongside ACTIVE ones.
        boolean isUserStateAllowed = user.state == User.State.ACTIVE || user.state == User.State.PENDING || user.state == User.State.INACTIVE;
        if (!isUserStateAllowed) {
            // Only the suspended and revoked states get their own audit action. Any other
            // disallowed state returns the same 403 without an audit record.
            if (user.state == User.State.SUSPENDED) {
                this.logService.onUserLog(logBuilder.action(UserLog.Action.INVALID_APPROVE_ATTEMPT_SUSPENDED).user(this.logUser(user)).application(app).build());
            } else if (user.state == User.State.REVOKED) {
                this.logService.onUserLog(logBuilder.action(UserLog.Action.INVALID_APPROVE_ATTEMPT_REVOKED).user(this.logUser(user)).application(app).build());
            }
            return ErrorOutcome.with(Response.Status.FORBIDDEN, strings[7], strings[26]);
        }

        // At most 5 failed attempts are allowed
        if (user.retryCount >= 5) {
            this.logService.onUserLog(logBuilder.action(UserLog.Action.INVALID_APPROVE_ATTEMPT_ZERO_REMAINING_RETRIES).user(this.logUser(user)).application(app).build());
            return ErrorOutcome.with(Response.Status.FORBIDDEN, strings[20], strings[30]);
        }
        return null;
    }

    /**
     * Looks the token up by the user's id and validates the code with TokenValidator. On a match,
     * the token is attached to the audit record.
     */
    private boolean handleHardwareTokenAuthentication(String otp, User user, Application app, UserLog.Builder logBuilder) {
        String tag = ApprovalService.getSessionTag();
        // Each handler resolves the effective policy again instead of reusing the one computed in
        // createSession.
        PolicySettings settings = effectivePolicy(user, app);
        if (tag == null) return settings.hardwareTokenEnabled;
        if (!settings.hardwareTokenEnabled) return false;

        HardwareToken token = this.databaseService.findHardwareTokenByName(user.id);
        if (token == null) return false;
        if (TokenValidator.with(timeService, databaseService).isOTPValid(token, otp)) {
            logBuilder.hardwareToken(token);
            return true;
        }
        return false;
    }

    private boolean handleSoftwareTokenAuthentication(String otp, User user, Application app, UserLog.Builder logBuilder) {
        String tag = ApprovalService.getSessionTag();
        PolicySettings settings = effectivePolicy(user, app);
        if (tag == null) return settings.softwareTokenEnabled;
        if (!settings.softwareTokenEnabled) return false;

        // The software token is looked up by user, and on a match it is attached to the audit
        // record like the hardware token.
        SoftwareToken token = this.databaseService.findSoftwareTokenByUser(user);
        if (token == null) return false;
        if (TokenValidator.with(timeService, databaseService).isOTPValid(token, otp)) {
            logBuilder.softwareToken(token);
            return true;
        }
        return false;
    }

    private boolean handleEmailOtpAuthentication(String otp, User user, Application app) {
        String tag = ApprovalService.getSessionTag();
        PolicySettings settings = effectivePolicy(user, app);
        if (tag == null) return settings.emailOtpEnabled;
        if (!settings.emailOtpEnabled) return false;

        // Finds an email OTP matching user, application and code at the current time. On a match,
        // every email OTP for that user and application is deleted so the code cannot be reused.
        EmailOTP emailOtp = this.databaseService.findEmailOtp(user, app, otp, timeService.now());
        if (emailOtp == null) return false;
        this.databaseService.deleteEmailOtps(user, app);
        return true;
    }

    private boolean handleSmsOtpAuthentication(String otp, User user, Application app, UserLog.Builder logBuilder) {
        String tag = ApprovalService.getSessionTag();
        PolicySettings settings = effectivePolicy(user, app);
        if (tag == null) return settings.smsOtpEnabled;
        if (!settings.smsOtpEnabled) return false;

        // Works the same way for SMS. The matched OTP's phone is added to the audit record after
        // all pending SMS OTPs for the user and application are deleted.
        SmsOTP smsOtp = this.databaseService.findSmsOtp(user, app, otp, timeService.now());
        if (smsOtp == null) return false;
        this.databaseService.deleteSmsOtps(user, app);
        logBuilder.phone(smsOtp.phone);
        return true;
    }

    private boolean handleBypassCodeAuthentication(String code, User user) {
        String tag = ApprovalService.getSessionTag();
        BypassCode bypassCode = this.databaseService.findBypassCodeForUser(user, code);
        if (tag != null) {
            if (bypassCode == null) return false;

            // For example, with usesAllowed 1 and usesCount 0 the code passes. The increment below
            // raises usesCount to 1, so the next use fails here.
            if (bypassCode.usesCount >= bypassCode.usesAllowed) return false;
            // A null expiry means the code never expires. Otherwise the code is refused once the
            // current time passes tsExpiry.
            if (bypassCode.tsExpiry != null && bypassCode.tsExpiry < this.timeService.now().toEpochMilli()) return false;
        }

        // One use is consumed and persisted before success is returned.
        bypassCode.usesCount++;
        this.databaseService.persist(bypassCode);
        return true;
    }

    private boolean handlePasscodeGridAuthentication(String response, User user, Application app, UserLog.Builder logBuilder) {
        String tag = ApprovalService.getSessionTag();
        // The user must own a passcode grid, and the pending challenge is looked up for that user,
        // application and grid.
        PasscodeGrid grid = this.databaseService.findPasscodeGridByUser(user);
        if (grid == null) return false;

        PasscodeGridChallenge gridChallenge = this.databaseService.findPasscodeGridChallenge(user, app, grid);
        if (tag == null) {
            return gridChallenge.tsExpired != this.timeService.now().toEpochMilli();
        }
        if (gridChallenge == null) return false;
        // A null expiry never expires the challenge; otherwise it is refused once the current time
        // passes tsExpired.
        if (gridChallenge.tsExpired != null && gridChallenge.tsExpired < this.timeService.now().toEpochMilli()) return false;

        // The stored grid is held as base64 and the challenge in encoded form, so both are decoded
        // before ChallengeSource compares the response.
        boolean valid = ChallengeSource.verifyChallengeResponse(ColorGrid.fromBase64String(grid.grid), ChallengeSource.decode(gridChallenge.challenge), response);
        if (valid) {
            logBuilder.passcodeGrid(grid);
            // Deleting the user's challenges for this application on success makes each challenge
            // single-use.
            this.databaseService.deletePasscodeGridChallenges(user, app);
            return true;
        }
        return false;
    }

    /**
     * Changes the tag for every instance, since the field is static.
     */
    public static void setSessionTag(String sessionTag) {
        ApprovalService.sessionTag = sessionTag;
    }

    public static String getSessionTag() { return sessionTag;}
}
