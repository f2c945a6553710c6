/*
 * Serves two JSON endpoints under /managed. The root endpoint reports appliance, license, SMS and
 * feature-flag status to any caller. It also returns the username only when the cookie's session
 * still passes both expiry checks. The snapshot endpoint combines current inventory counts from
 * the repository with limits, license expiry formatted in the configured time zone, and mail and
 * enrollment settings. Feature-flag keys come from the STRINGS table, which the static initializer
 * fills once when the class loads.
 */
package com.zenmetor.managed.api.users;

import com.zenmetor.managed.app.security.AdminOnly;
import com.zenmetor.managed.app.security.SessionBound;
import com.zenmetor.managed.app.security.SessionCookies;
import com.zenmetor.managed.dto.FormattedTimestamp;
import com.zenmetor.managed.dto.LicenseUsage;
import com.zenmetor.managed.dto.SystemInfoDto;
import com.zenmetor.managed.f.Session;
import com.zenmetor.managed.service.ApplianceInfo;
import com.zenmetor.managed.audit.TimeSource;
import com.zenmetor.managed.audit.KeyPairData;
import com.zenmetor.managed.audit.ManagedRepository;
import com.zenmetor.managed.audit.ConfigSource;
import com.zenmetor.managed.audit.StateCodec;
import com.zenmetor.managed.audit.Authenticator2;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.inject.Inject;
import jakarta.ws.rs.CookieParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Cookie;
import jakarta.ws.rs.core.MediaType;

import java.time.Instant;
import java.util.TimeZone;

@ApplicationScoped
@Path("/managed")
public class ManagedResource {

    /**
     * Despite its name, this repository is used for session lookup, settings and every inventory
     * count in the snapshot.
     */
    @Inject
    private ManagedRepository sessions;

    @Inject
    private TimeSource clock;

    @Inject
    private ApplianceInfo appliance;

    /**
     * Passed to SessionCookies.with so the session id can be pulled out of the request cookie.
     */
    @Inject
    private KeyPairData sessionCookies;

    @Inject
    private StateCodec license;

    @Inject
    private ConfigSource features;

    @Inject
    private Authenticator2 sms;

    /**
     * Holds the four entries built by the static block below; indexes 0 to 3 are used as
     * feature-flag keys.
     */
    private static final String[] STRINGS;

    // Decodes the class's packed string table
    static {
        String[] decoded = new String[4];
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        // A char literal used as an int, giving the length of the first segment.
        int partLength = '1';
        int key = 45;
        boolean lastBlock = false;
        int pos = -1;
        while (true) {
            pos++;
            char[] chars = packed.substring(pos, pos + partLength).toCharArray();
            int index = 0;
            do {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 67;
                        break;
                    case 1:
                        mask = 86;
                        break;
                    case 2:
                        mask = 124;
                        break;
                    case 3:
                        mask = 51;
                        break;
                    case 4:
                        mask = 82;
                        break;
                    case 5:
                        mask = 43;
                        break;
                    default:
                        mask = 65;
                        break;
                }
                // Each char is XORed with the block key combined with a mask that cycles every 7
                // positions, so position 8 reuses the position 1 mask.
                chars[index] = (char) (chars[index] ^ (key ^ mask));
                index++;
            } while (index < chars.length);
            decoded[count++] = new String(chars).intern();
            pos += partLength;
            if (pos < packedLength) {
                // The char just after a segment is read as the length of the next one.
                partLength = packed.charAt(pos);
                continue;
            }
            if (lastBlock) {
                break;
            }
            // After the first block runs out, decoding restarts once on a second block with its
            // own key and first length; the second pass ends the loop.
            lastBlock = true;
            packed = "";
            packedLength = packed.length();
            partLength = ')';
            key = 57;
            pos = -1;
        }
        STRINGS = decoded;
    }

    @GET
    @Path("/")
    @Produces(MediaType.APPLICATION_JSON)
    public SystemInfoDto getSessionStatus(@CookieParam("administration-panel-session") Cookie cookie) {
        // Cookie name is fixed by the @CookieParam above; the id may match no session, leaving
        // session null.
        String sid = SessionCookies.with(sessionCookies).getSessionId(cookie);
        Session session = sessions.findSessionById(sid);
        // Each cutoff is "now minus the allowed duration" in epoch millis, so a session older than
        // the cutoff has expired; clock.now() is read twice, so the two cutoffs can come from
        // slightly different instants.
        long tsExpiredBySinceActivity = clock.now().minus(Session.INACTIVITY_DURATION).toEpochMilli();
        long tsExpiredByLifespan = clock.now().minus(Session.LIFESPAN_DURATION).toEpochMilli();

        // A null session counts as expired under both rules, and the short-circuit keeps session
        // from being dereferenced.
        boolean isSessionBySinceActivityExpired = session == null || session.tsLastActive < tsExpiredBySinceActivity;
        boolean isSessionByLifespanExpired = session == null || session.tsCreated < tsExpiredByLifespan;
        SystemInfoDto status = new SystemInfoDto();
        status.isAppliance = appliance.isAppliance();
        // Only asks whether a license state can be built, without reading any of its values.
        status.isLicensePresent = license.createState() != null;
        status.isSmsDeliveryServiceEnabled = sms.isReady();
        // Both checks must pass: the key for one table entry must exist and the flag for another
        // entry must be enabled.
        status.isDelegatedAccessOfflineFeatureEnabled = features.containsKey(STRINGS[1]) && features.isEnabled(STRINGS[2]);
        // Username appears only when neither inactivity nor lifespan has run out; otherwise the
        // field stays null.
        status.username = isSessionBySinceActivityExpired || isSessionByLifespanExpired ? null : session.username;
        status.version = appliance.getVersion();
        return status;
    }

    @GET
    @Path("/snapshot")
    @Produces(MediaType.APPLICATION_JSON)
    @SessionBound
    @AdminOnly
    public LicenseUsage getSnapshot() {
        Instant now = clock.now();
        // The zone id stored in the repository settings decides how both timestamps below are
        // formatted.
        TimeZone timeZone = clock.zoneById(sessions.getSettings().timeZone);
        LicenseUsage usage = new LicenseUsage();
        usage.tsNow = FormattedTimestamp.newInstance(now, now, timeZone);
        // Unlike the status endpoint, this dereferences createState() directly, so a license state
        // must exist here; each limit below makes its own createState() call.
        usage.tsLicenseExpiration = FormattedTimestamp.newInstance(license.createState().getExpiry(), now, timeZone);
        usage.applicationsCount = sessions.countApplications();
        usage.policiesCount = sessions.countPolicies();
        usage.userGroupsCount = sessions.countUserGroups();
        usage.usersCount = sessions.countUsers();
        usage.hardwareTokensCount = sessions.countHardwareTokens();
        usage.bypassCodesCount = sessions.countBypassCodes();
        usage.u2fTokensCount = sessions.countU2FTokens();
        usage.passcodeGridsCount = sessions.countPasscodeGrids();
        usage.phonesCount = sessions.countPhones();
        // Application, policy and user-group limits are fixed constants, while the user and
        // hardware-token limits come from the license state.
        usage.applicationLimit = 10;
        usage.policyLimit = 10;
        usage.userGroupLimit = 250L;
        usage.usersLimit = license.createState().getRetryCount();
        usage.hardwareTokensLimit = license.createState().getTimeout();
        usage.smtpEnabled = sessions.getSettings().smtpEnabled;
        // Email is reported only when the enrollment portal and its email option are both enabled.
        usage.enrollmentPortalEmailEnabled = sessions.getEnrollmentPortalSettings().enabled && sessions.getEnrollmentPortalSettings().emailEnabled;
        usage.isAuthenticationClientEnrollmentFeatureEnabled = features.containsKey(STRINGS[3]) && features.isEnabled(STRINGS[0]);
        return usage;
    }
}
