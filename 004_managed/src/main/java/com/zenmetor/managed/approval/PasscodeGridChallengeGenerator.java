package com.zenmetor.managed.approval;

import com.zenmetor.managed.model.Application;
import com.zenmetor.managed.model.PasscodeGrid;
import com.zenmetor.managed.model.PasscodeGridChallenge;
import com.zenmetor.managed.model.PolicySettings;
import com.zenmetor.managed.model.User;
import com.zenmetor.managed.model.UserLog;
import com.zenmetor.managed.service.AuditLog;
import com.zenmetor.managed.service.Clock2;
import com.zenmetor.managed.service.DatabaseService;
import com.zenmetor.managed.service.RandomService;
import com.zenmetor.managed.util.ChallengeSource;
import com.zenmetor.managed.util.IdGenerator;
import com.zenmetor.managed.util.PolicyLoader;

import jakarta.ws.rs.core.Response.Status;

public class PasscodeGridChallengeGenerator {

    private final DatabaseService databaseService;
    private final Clock2 timeService;
    private final RandomService randomService;
    private final AuditLog logService;

    private PasscodeGridChallengeGenerator(DatabaseService databaseService, Clock2 timeService, RandomService randomService,
        AuditLog logService) {
        this.databaseService = databaseService;
        this.timeService = timeService;
        this.randomService = randomService;
        this.logService = logService;
    }

    public static PasscodeGridChallengeGenerator with(DatabaseService databaseService, Clock2 timeService, RandomService randomService,
        AuditLog logService) {
        PasscodeGridChallengeGenerator generator = new PasscodeGridChallengeGenerator(databaseService, timeService, randomService, logService);
        return generator;
    }

    public ChallengeOutcome generateChallenge(Application application, User user) {
        PolicySettings settings = PolicyLoader.with(databaseService).getPolicySettings(user, application);
        return generateChallenge(application, user, settings);
    }

    public ChallengeOutcome generateChallenge(Application application, User user, PolicySettings settings) {
        if (user.state != User.State.ACTIVE && user.state != User.State.PENDING && user.state != User.State.INACTIVE) {
            if (user.state == User.State.SUSPENDED) {
                logService.log(UserLog.newBuilder(UserLog.Action.INVALID_REQUEST_PASSCODE_GRID_CHALLENGE_SUSPENDED).user(user)
                    .application(application).build());
            }
            if (user.state == User.State.REVOKED) {
                logService.log(UserLog.newBuilder(UserLog.Action.INVALID_REQUEST_PASSCODE_GRID_CHALLENGE_REVOKED).user(user)
                    .application(application).build());
            }
            return ChallengeFailure.with(Status.FORBIDDEN, strings[2], strings[5]);
        } else if (user.retryCount >= 5) {
            return ChallengeFailure.with(Status.FORBIDDEN, strings[4], strings[0]);
        } else if (!settings.passcodeGridEnabled) {
            return ChallengeFailure.with(Status.FORBIDDEN, strings[6], strings[3]);
        }

        databaseService.clearPasscodeGridChallenges(user, application);

        PasscodeGrid grid = databaseService.getPasscodeGrid(user);
        if (grid == null) {
            return ChallengeFailure.with(Status.FORBIDDEN, strings[6], strings[1]);
        }

        PasscodeGridChallenge challenge = new PasscodeGridChallenge(IdGenerator.generateId(randomService), timeService.now());
        challenge.user = user;
        challenge.application = application;
        challenge.passcodeGrid = grid;

        challenge.tsExpired = timeService.now().plusSeconds(settings.passcodeGridChallengeTimeoutInSeconds).toEpochMilli();

        challenge.challenge = ChallengeSource.generateChallenge(randomService).getValue();
        databaseService.savePasscodeGridChallenge(challenge);

        return ChallengeSuccess.with(challenge.challenge);
    }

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

                    chars[i] = ((char) (chars[i] ^ (key ^ mask)));
                    i++;
                } while (i < chars.length);

                table[index++] = new String(chars).intern();

                offset += shift;
                if (offset >= limit) {
                    break;
                }
                shift = encoded.charAt(offset);
            }
        }

        strings = table;
    }
}
