/*
 * Issues passcode grid challenges for a user of an application and reports the result as a
 * ChallengeOutcome. A request is refused with a FORBIDDEN ChallengeFailure when the user's state,
 * retry count or policy settings forbid it, or when the user has no grid. Once the state, retry
 * and policy checks pass, earlier challenges for the same user and application are deleted before
 * the grid is looked up. A new challenge with a random id, a random value and a policy-based
 * expiry is then persisted, and its text is returned as a ChallengeSuccess. The repository, clock,
 * random source and audit listener are fixed by the static factory and used by every call.
 */
package com.zenmetor.managed.approval;

import com.zenmetor.managed.audit.AuditListener;
import com.zenmetor.managed.audit.BytesHandler;
import com.zenmetor.managed.audit.ManagedRepository;
import com.zenmetor.managed.audit.TimeSource;
import com.zenmetor.managed.f.Application;
import com.zenmetor.managed.f.PasscodeGrid;
import com.zenmetor.managed.f.PasscodeGridChallenge;
import com.zenmetor.managed.f.PolicySettings;
import com.zenmetor.managed.f.User;
import com.zenmetor.managed.f.UserLog;
import com.zenmetor.managed.grid.ChallengeSource;
import com.zenmetor.managed.otp.IdGenerator;
import com.zenmetor.managed.otp.PolicyResolver;

import jakarta.ws.rs.core.Response.Status;

public class PasscodeGridChallengeGenerator {

    private final ManagedRepository databaseService;
    private final TimeSource timeService;
    private final BytesHandler randomService;
    private final AuditListener logService;

    private PasscodeGridChallengeGenerator(ManagedRepository databaseService, TimeSource timeService, BytesHandler randomService,
        AuditListener logService) {
        this.databaseService = databaseService;
        this.timeService = timeService;
        this.randomService = randomService;
        this.logService = logService;
    }

    public static PasscodeGridChallengeGenerator with(ManagedRepository databaseService, TimeSource timeService, BytesHandler randomService,
        AuditListener logService) {
        PasscodeGridChallengeGenerator generator = new PasscodeGridChallengeGenerator(databaseService, timeService, randomService, logService);
        return generator;
    }

    /**
     * Resolves the policy settings for this user and application through PolicyResolver on every
     * call, then defers to the three-argument overload; callers that already hold the settings can
     * call that overload and skip the lookup.
     */
    public ChallengeOutcome generateChallenge(Application application, User user) {
        PolicySettings settings = PolicyResolver.with(databaseService).getPolicySettings(user, application);
        return generateChallenge(application, user, settings);
    }

    public ChallengeOutcome generateChallenge(Application application, User user, PolicySettings settings) {
        // Only ACTIVE, PENDING and INACTIVE users may get a challenge. Any other state is refused;
        // SUSPENDED and REVOKED also write a user log entry naming the user and application, while
        // any other refused state returns the same failure with no log.
        if (user.state != User.State.ACTIVE && user.state != User.State.PENDING && user.state != User.State.INACTIVE) {
            if (user.state == User.State.SUSPENDED) {
                logService.onUserLog(UserLog.newBuilder(UserLog.Action.INVALID_REQUEST_PASSCODE_GRID_CHALLENGE_SUSPENDED).user(user)
                    .application(application).build());
            }
            if (user.state == User.State.REVOKED) {
                logService.onUserLog(UserLog.newBuilder(UserLog.Action.INVALID_REQUEST_PASSCODE_GRID_CHALLENGE_REVOKED).user(user)
                    .application(application).build());
            }
            return ChallengeFailure.with(Status.FORBIDDEN, strings[2], strings[5]);
        } else if (user.retryCount >= 5) {
            return ChallengeFailure.with(Status.FORBIDDEN, strings[4], strings[0]);
        } else if (!settings.passcodeGridEnabled) {
            return ChallengeFailure.with(Status.FORBIDDEN, strings[6], strings[3]);
        }

        // Earlier challenges for this user and application are removed before a new one is
        // created, and this also happens when the grid lookup below then fails.
        databaseService.deletePasscodeGridChallenges(user, application);

        PasscodeGrid grid = databaseService.findPasscodeGridByUser(user);
        if (grid == null) {
            // Uses the same tag entry as the disabled-policy failure and differs from it only in
            // the message entry.
            return ChallengeFailure.with(Status.FORBIDDEN, strings[6], strings[1]);
        }

        PasscodeGridChallenge challenge = new PasscodeGridChallenge(IdGenerator.generateId(randomService), timeService.now());
        challenge.user = user;
        challenge.application = application;
        challenge.passcodeGrid = grid;

        // Expiry is measured from a second reading of the clock: with that reading at epoch
        // millisecond 1,000,000 and a timeout of 120 seconds, tsExpired is 1,120,000.
        challenge.tsExpired = timeService.now().plusSeconds(settings.passcodeGridChallengeTimeoutInSeconds).toEpochMilli();

        // The value is drawn from the same random source as the id and is set before persist, so
        // the stored record and the returned text match.
        challenge.challenge = ChallengeSource.generateChallenge(randomService).getValue();
        databaseService.persist(challenge);

        return ChallengeSuccess.with(challenge.challenge);
    }

    /**
     * Seven tags and messages used by the failures above; each index from 0 to 6 is referenced,
     * and two failures share entry 6 as their tag.
     */
    private static final String[] strings;

    // Decodes the obfuscated string table.
    static {
        String[] table = new String[7];

        int index = 0;
        String[] sources = { "", "" };
        int[] keys = { 54, 102 };

        for (int source = 0; source < sources.length; source++) {
            String encoded = sources[source];
            int key = keys[source];
            int limit = encoded.length();
            int shift = 25;
            int offset = -1;

            while (true) {
                offset++;
                char[] chars = encoded.substring(offset, offset + shift).toCharArray();

                int i = 0;
                do {
                    int mask;
                    switch (i % 7) {
                        case 0:
                            mask = 49;
                            break;
                        case 1:
                            mask = 88;
                            break;
                        case 2:
                            mask = 102;
                            break;
                        case 3:
                            mask = 71;
                            break;
                        case 4:
                            mask = 46;
                            break;
                        case 5:
                            mask = 69;
                            break;
                        default:
                            mask = 64;
                            break;
                    }

                    // Each character is XORed with its source's key combined with a mask that
                    // repeats every seven positions.
                    chars[i] = ((char) (chars[i] ^ (key ^ mask)));
                    i++;
                } while (i < chars.length);

                table[index++] = new String(chars).intern();

                offset += shift;
                if (offset >= limit) {
                    break;
                }
                // The character right after a segment gives the length of the next one; the loop
                // for a source stops once the offset reaches or passes its length.
                shift = encoded.charAt(offset);
            }
        }

        strings = table;
    }
}
