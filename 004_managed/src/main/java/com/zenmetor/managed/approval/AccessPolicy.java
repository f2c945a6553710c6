/*
 * Decides whether a caller may act through another account (a delegate) for an application, and
 * which accounts and authentication methods are offered for it. Each decision starts from the
 * caller's policy settings from PolicyResolver. It then checks that delegated access is enabled,
 * that the target is in the caller's delegate list from DelegationManager, user state and retry
 * counts, and the time, geolocation and geovelocity evaluators. Refusals become 403
 * WebApplicationExceptions carrying a Notification. authorize also records a UserLog through the
 * audit listener before throwing. Instances come from with() and hold only the repository, time
 * source and lookup passed in.
 */
package com.zenmetor.managed.approval;

import com.zenmetor.managed.api.payload.AuthenticationMethod;
import com.zenmetor.managed.api.payload.AuthenticationType;
import com.zenmetor.managed.api.payload.Notification;
import com.zenmetor.managed.api.payload.UserIdentity;
import com.zenmetor.managed.audit.AuditListener;
import com.zenmetor.managed.audit.Authenticator2;
import com.zenmetor.managed.audit.BytesHandler;
import com.zenmetor.managed.audit.EntityLookup;
import com.zenmetor.managed.audit.ManagedRepository;
import com.zenmetor.managed.audit.TimeSource;
import com.zenmetor.managed.f.Application;
import com.zenmetor.managed.f.BypassCode;
import com.zenmetor.managed.f.PolicySettings;
import com.zenmetor.managed.f.User;
import com.zenmetor.managed.f.UserLog;
import com.zenmetor.managed.otp.DelegationManager;
import com.zenmetor.managed.otp.GeoPolicyEvaluator;
import com.zenmetor.managed.otp.PolicyResolver;
import com.zenmetor.managed.policy.TimePolicyEvaluator;

import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.List;

public class AccessPolicy {

    /**
     * Filled once when the class loads; each two-element array below is passed by refusal as the
     * first and second arguments of Notification.with.
     */
    private static final String[] STRINGS = decodeStrings();

    private static final String[] DENIED =
            { STRINGS[5], STRINGS[7] };
    private static final String[] CANNOT_AUTHENTICATE =
            { STRINGS[1], STRINGS[0] };
    private static final String[] RETRY_LIMIT =
            { STRINGS[9], STRINGS[2] };
    private static final String[] TIME_DENIED =
            { STRINGS[3], STRINGS[12] };
    private static final String[] GEO_LOCATION_DENIED =
            { STRINGS[10], STRINGS[6] };
    private static final String[] GEO_VELOCITY_DENIED =
            { STRINGS[4], STRINGS[11] };

    /**
     * Caps how much of an unknown user id is logged; a 100-character id is logged as its first 40
     * characters.
     */
    private static final int MAX_ID_LENGTH = 40;

    private final ManagedRepository database;
    private final TimeSource time;
    private final EntityLookup geo;

    /**
     * Private so that instances are built only through with().
     */
    private AccessPolicy(ManagedRepository database, TimeSource time, EntityLookup geo) {
        this.database = database;
        this.time = time;
        this.geo = geo;
    }

    public static AccessPolicy with(ManagedRepository database, TimeSource time, EntityLookup geo) {
        return new AccessPolicy(database, time, geo);
    }

    // Decodes the scrambled string table
    private static String[] decodeStrings() {
        // Thirteen slots cover every index read in this class, the highest being 12.
        String[] strings = new String[13];
        // The second call starts at the count returned by the first, so its entries follow on
        // without overwriting.
        int count = decodeInto(strings, 0, "", 25, 70);
        decodeInto(strings, count, "", 35, 104);
        return strings;
    }

    // Each packed entry after the first is prefixed by a char holding its length
    private static int decodeInto(String[] strings, int count, String packed, int length, int key) {
        // The first entry uses the length passed in. Each later entry is preceded by one char
        // giving its length, read at the current offset. The method returns the next free index
        // once the offset reaches or passes the end.
        int offset = 0;
        while (true) {
            strings[count++] = unscramble(packed.substring(offset, offset + length), key);
            offset += length;
            if (offset >= packed.length()) {
                return count;
            }
            length = packed.charAt(offset);
            offset++;
        }
    }

    private static String unscramble(String text, int key) {
        char[] chars = text.toCharArray();
        int index = 0;
        // Each char is XORed with key XOR a mask that repeats every seven positions; for example,
        // position 8 uses the mask for 8 % 7 = 1, which is 40. The do-while processes position 0
        // before the length is checked.
        do {
            int mask = switch (index % 7) {
                case 0 -> 33;
                case 1 -> 40;
                case 2 -> 31;
                case 3 -> 50;
                case 4 -> 1;
                case 5 -> 21;
                default -> 79;
            };
            chars[index] = (char) (chars[index] ^ (key ^ mask));
            index++;
        } while (index < chars.length);
        // Interned so that equal results share one String instance.
        return new String(chars).intern();
    }

    /**
     * Returns the caller itself when userId is null or is the caller's own id. Otherwise it
     * returns the delegate only when the policy allows delegation, the caller and delegate are
     * both enabled and the delegate is in the caller's list. Every other case throws a plain 403
     * without an audit entry.
     */
    public User resolve(User user, String userId, Application application) {
        if (userId != null && !user.id.equals(userId)) {
            var policy = PolicyResolver.with(database).getPolicySettings(user, application);
            if (policy.delegatedAccessEnabled && this.isEnabled(user)) {
                var delegate = database.findUserById(userId);
                if (delegate == null || !this.isEnabled(delegate) ||
                        !DelegationManager.with(this.database).getDelegates(this.database.findDelegatedAccessByUser(user)).contains(delegate)) {
                    throw this.denied();
                }
                return delegate;
            }
            throw this.denied();
        }
        return user;
    }

    /**
     * Runs the same delegation checks as resolve, but each refusal is logged with its own action.
     * The checks run in a fixed order, so the first failing one decides which action is recorded.
     */
    public User authorize(User user, String userId, Application application, String ipAddress,
            AuditListener auditLog, AuthorizationAction action) {
        if (userId == null || user.id.equals(userId)) {
            return user;
        }
        // May be null for an unknown id; this is handled by the log branch and the membership
        // check below.
        User authenticationUser = this.database.findUserById(userId);

        // Start logging the user interaction
        var logBuilder = new UserLog.Builder()
                .location(this.geo.findUser(ipAddress))
                .user(user)
                .application(application);
        if (authenticationUser != null) {
            logBuilder.authenticationUser(authenticationUser);
        } else {
            logBuilder.authenticationUserId(userId.substring(0, Math.min(userId.length(), MAX_ID_LENGTH)));
        }

        // Delegated access must be enabled by policy
        var policy = PolicyResolver.with(database).getPolicySettings(user, application);
        // The icon type is only sent for REQUEST actions; other actions pass null.
        String iconType = action == AuthorizationAction.REQUEST ? policy.iframeLogoType.name() : null;
        if (!policy.delegatedAccessEnabled) {
            throw this.refuse(auditLog, logBuilder, UserLog.Action.INVALID_APPROVE_ATTEMPT_DELEGATED_ACCESS_DISABLED, DENIED, iconType);
        }

        // The authentication user must be one of the user's delegates
        if (authenticationUser == null ||
                !DelegationManager.with(this.database).getDelegates(this.database.findDelegatedAccessByUser(user)).contains(authenticationUser)) {
            throw this.refuse(auditLog, logBuilder, UserLog.Action.INVALID_APPROVE_ATTEMPT_DELEGATED_ACCESS, DENIED, iconType);
        }
        // Holds the caller first and the delegate second, and both are checked by the same loop.
        var candidates = List.of(user, authenticationUser);

        // Check each candidate's state and remaining retries
        for (var approver : candidates) {
            if (approver.state == User.State.SUSPENDED) {
                throw this.refuse(auditLog, logBuilder,
                                action == AuthorizationAction.REQUEST ?
                                        UserLog.Action.USER_REQUEST_DENIED_SUSPENDED :
                                        UserLog.Action.INVALID_APPROVE_ATTEMPT_SUSPENDED,
                                CANNOT_AUTHENTICATE, iconType);
            }
            if (approver.state == User.State.REVOKED) {
                throw this.refuse(auditLog, logBuilder,
                                action == AuthorizationAction.REQUEST ?
                                        UserLog.Action.USER_REQUEST_DENIED_REVOKED :
                                        UserLog.Action.INVALID_APPROVE_ATTEMPT_REVOKED,
                                CANNOT_AUTHENTICATE, iconType);
            }
            // Five is the same retry limit that isEnabled uses; a user with retryCount 5 is
            // refused here with the zero-remaining-retries action.
            if (approver.retryCount >= 5) {
                throw this.refuse(auditLog, logBuilder,
                                  UserLog.Action.INVALID_APPROVE_ATTEMPT_ZERO_REMAINING_RETRIES,
                                  RETRY_LIMIT, iconType);
            }
        }

        // Check the time policy restrictions
        if (TimePolicyEvaluator.with(this.time).getTimeEffect(policy) == PolicySettings.PolicyEffect.DENY) {
            throw this.refuse(auditLog, logBuilder,
                    action == AuthorizationAction.REQUEST ?
                            UserLog.Action.USER_REQUEST_DENIED_TIME :
                            UserLog.Action.INVALID_APPROVE_ATTEMPT_TIME_DENIED,
                TIME_DENIED, iconType);
        }

        // Check the geolocation policy restrictions
        if (GeoPolicyEvaluator.with(this.geo, this.time).getEffectForLocation(ipAddress, policy) == PolicySettings.PolicyEffect.DENY) {
            throw this.refuse(auditLog, logBuilder,
                    switch (action) {
                        case REQUEST -> UserLog.Action.USER_REQUEST_DENIED_GEO_LOCATION;
                        case APPROVE -> UserLog.Action.INVALID_APPROVE_ATTEMPT_GEO_LOCATION_DENIED;
                        default -> UserLog.Action.REQUEST_DELIVERABLE_OTP_FAILED_GEO_LOCATION_DENIED;
                    },
                    GEO_LOCATION_DENIED, iconType);
        }

        // Check the geovelocity policy restrictions
        if (GeoPolicyEvaluator.with(this.geo, this.time).getEffectForVelocity(ipAddress, user, policy) == PolicySettings.PolicyEffect.DENY) {
            throw this.refuse(auditLog, logBuilder,
                    switch (action) {
                        case REQUEST -> UserLog.Action.USER_REQUEST_DENIED_GEO_VELOCITY;
                        case APPROVE -> UserLog.Action.INVALID_APPROVE_ATTEMPT_GEO_VELOCITY_DENIED;
                        default -> UserLog.Action.REQUEST_DELIVERABLE_OTP_FAILED_GEO_VELOCITY_DENIED;
                    },
                    GEO_VELOCITY_DENIED, iconType);
        }
        // Always the delegate, because it is the last element of candidates.
        return candidates.get(candidates.size() - 1);
    }

    public boolean isEnabled(User user) {
        // SUSPENDED and REVOKED users are never enabled; an ACTIVE user with retryCount 5 is not
        // enabled either.
        return (user.state == User.State.ACTIVE
                || user.state == User.State.PENDING
                || user.state == User.State.INACTIVE) && user.retryCount < 5;
    }

    /**
     * Throws a plain 403 with no audit entry. The caller's policy applies to both users, and time
     * and geo rules are checked against the caller.
     */
    public void validatePolicies(User user, User authenticationUser, Application application, String ip) {
        var policy = PolicyResolver.with(database).getPolicySettings(user, application);

        // Start by validating that both users can still authenticate
        if (!this.isEnabled(user) || !this.isEnabled(authenticationUser)) {
            throw this.denied();
        }

        // Then validate the user's policies
        if (this.isDenied(user, policy, ip)) {
            throw this.denied();
        }
    }

    private boolean isDenied(User user, PolicySettings policy, String ip) {
        // The || stops at the first DENY, so later evaluators are not called once one denies.
        if (TimePolicyEvaluator.with(this.time).getTimeEffect(policy) == PolicySettings.PolicyEffect.DENY ||
                GeoPolicyEvaluator.with(this.geo, this.time).getEffectForLocation(ip, policy) == PolicySettings.PolicyEffect.DENY ||
                GeoPolicyEvaluator.with(this.geo, this.time).getEffectForVelocity(ip, user, policy) == PolicySettings.PolicyEffect.DENY) {
            return true;
        }
        return false;
    }

    public PolicySettings getPolicySettings(User user, User authenticationUser, Application application) {
        var policy = PolicyResolver.with(database).getPolicySettings(user, application);
        // For a delegated pair, a new PolicySettings is built from the resolved one, so the
        // emailOtpEnabled write in getMethods lands on that object rather than on the one returned
        // by PolicyResolver.
        if (!user.equals(authenticationUser)) {
            policy = new PolicySettings(policy);
        }
        return policy;
    }

    public List<AuthenticationMethod> getMethods(User user, User authenticationUser, Application application,
            Authenticator2 accountProvider, String clientId, String clientName, boolean isIframe) {
        return this.getMethods(user, authenticationUser, application,
                this.getPolicySettings(user, authenticationUser, application),
                accountProvider, clientId, clientName, isIframe);
    }

    /**
     * Writes to the policy it receives, so callers pass a PolicySettings built for this call.
     */
    private List<AuthenticationMethod> getMethods(User user, User authenticationUser, Application application, PolicySettings policy,
            Authenticator2 accountProvider, String clientId, String clientName, boolean isIframe) {
        // Disable email OTP for a delegated user whose email address does not qualify
        if (!user.equals(authenticationUser)) {
            // A delegate with no email address loses email OTP.
            var userEmail = authenticationUser.email;
            if (userEmail == null || !userEmail.contains("")) {
                policy.emailOtpEnabled = false;
            }
        }

        // Gather available authentication methods for the authentication user
        var methods = LocaleResolver.with(this.database)
                .getAuthenticationMethods(accountProvider, authenticationUser, application, policy, clientId, clientName, isIframe);

        // For a delegated user, only offer bypass codes if the delegate has a usable one
        if (!user.equals(authenticationUser)) {
            // A bypass-code method is kept only if at least one of the delegate's codes is usable.
            // Other method types always pass, and the codes are looked up again for each
            // bypass-code method.
            methods = methods.stream()
                    // @formatter:off
                    .filter(method -> method.type != AuthenticationType.BYPASS_CODE ||
                            this.database.findBypassCodesByUser(authenticationUser.id).stream().anyMatch(this::isUsable))
                    // @formatter:on
                    .toList();
        }

        return methods;
    }

    private boolean isUsable(BypassCode bypassCode) {
        // For example, a code used 2 of 3 times with an expiry after now is usable; one expiring
        // exactly now is not.
        return bypassCode.usesCount < bypassCode.usesAllowed
                && (bypassCode.tsExpiry == null || bypassCode.tsExpiry > this.time.now().toEpochMilli());
    }

    /**
     * Returns an empty list when the client lacks delegation support, the policy disables it, the
     * caller is not enabled or a time or geo rule denies.
     */
    public List<UserIdentity> getAccounts(User user, Application application, Authenticator2 accountProvider,
            BytesHandler random, AuditListener auditLog, String ipAddress, String clientId, String clientName, boolean isIframe) {
        // Delegated access requires client support
        if (!LocaleResolver.supportsDelegatedAccess(clientId, clientName)) {
            return List.of();
        }

        // Validate policies upfront
        var policy = PolicyResolver.with(this.database).getPolicySettings(user, application);
        if (!policy.delegatedAccessEnabled || !this.isEnabled(user) ||
                this.isDenied(user, policy, ipAddress)) {
            return List.of();
        }
        boolean passcodeGrid = LocaleResolver.supportsPasscodeGrid(clientId, clientName);

        // Offer each enabled delegate that has a passcode grid or another authentication method
        List<UserIdentity> accounts = new ArrayList<>();
        for (var delegate : DelegationManager.with(this.database).getDelegates(this.database.findDelegatedAccessByUser(user))) {
            if (!this.isEnabled(delegate)) {
                continue;
            }

            // && binds tighter than ||, so a delegate qualifies either through the grid condition
            // or through a non-empty method list. Each delegate gets its own PolicySettings, so
            // email OTP being disabled for one delegate does not carry over to the next.
            if (policy.passcodeGridEnabled && passcodeGrid && this.database.findPasscodeGridByUser(delegate) != null ||
                    !this.getMethods(user, delegate, application, new PolicySettings(policy),
                                    accountProvider, clientId, clientName, isIframe)
                            .isEmpty()) {
                accounts.add(new UserIdentity(delegate.id, delegate.username));
            }
        }

        // Put the user's own account first when delegates are offered
        if (!accounts.isEmpty()) {
            // The caller's own account is listed first; when no delegate qualifies, the result
            // stays empty rather than holding only the caller.
            accounts.addFirst(new UserIdentity(user.id, user.username));
        }

        return accounts;
    }

    public void prepareMethods(User user, User authenticationUser, Application application, BytesHandler random,
            AuditListener auditLog, String clientId, String clientName) {
        // Own account: prepare all authentication methods. Delegated: only a passcode grid
        // challenge, and only if the client supports it. Otherwise nothing is prepared.
        if (user.equals(authenticationUser)) {
            LocaleResolver.with(database).prepareAuthenticationMethods(
                    time, random, auditLog, authenticationUser, application, clientId, clientName);
        } else if (LocaleResolver.supportsPasscodeGrid(clientId, clientName)) {
            var challengeGenerator = PasscodeGridChallengeGenerator.with(this.database, this.time, random, auditLog);
            challengeGenerator.generateChallenge(application, authenticationUser, this.getPolicySettings(user, authenticationUser, application));
        }
    }

    private WebApplicationException denied() {
        return refusal(DENIED, null);
    }

    private WebApplicationException refuse(AuditListener auditLog, UserLog.Builder builder, UserLog.Action action, String[] values, String icon) {
        // The shared builder gets its action set just before build, so each refusal logs exactly
        // one entry, and that entry is written before the exception is returned for the caller to
        // throw.
        auditLog.onUserLog(builder.action(action).build());
        return refusal(values, icon);
    }

    private static WebApplicationException refusal(String[] values, String icon) {
        // The response status is 403, its media type is taken from the string table and its entity
        // is the Notification built from the pair.
        return new WebApplicationException(
                Response.status(Response.Status.FORBIDDEN)
                        .type(STRINGS[8])
                        .entity(Notification.with(values[0], values[1], icon))
                        .build());
    }
}
