/*
 * Handles administrator login and logout over REST, keeping sessions, per-account failure counts
 * and timed lockouts in the repository and sending each outcome to the audit listener. Login first
 * purges sessions against the current time, validates input, checks that logins are allowed and
 * that the account is not locked. It then authenticates the name held in table entry 6 locally and
 * any other name against the directory when enabled, before issuing a session cookie or counting
 * the failure. Logout deletes the session named by the cookie. Response messages come from a
 * static string table filled when the class loads.
 */
package com.zenmetor.managed.api.users;

import com.zenmetor.managed.dto.ApiResponse;
import com.zenmetor.managed.dto.Credentials;
import com.zenmetor.managed.dto.DefaultEnabledSettings;
import com.zenmetor.managed.dto.ErrorResponse;
import com.zenmetor.managed.api.model.json.groups.CredentialsValidationGroup;
import com.zenmetor.managed.validation2.ValidatorFacade;
import com.zenmetor.managed.app.security.SessionCookies;
import com.zenmetor.managed.f.AdminLog;
import com.zenmetor.managed.f.Administrator;
import com.zenmetor.managed.f.AdministratorSettings;
import com.zenmetor.managed.f.Session;
import com.zenmetor.managed.f.Settings;
import com.zenmetor.managed.service.ApplianceInfo;
import com.zenmetor.managed.audit.AuditListener;
import com.zenmetor.managed.audit.TimeSource;
import com.zenmetor.managed.audit.KeyPairData;
import com.zenmetor.managed.audit.ManagedRepository;
import com.zenmetor.managed.audit.BytesHandler;
import com.zenmetor.managed.audit.DirectoryConnection;
import com.zenmetor.managed.audit.ConnectionFactory;
import com.zenmetor.managed.audit.ConnectionConfig;
import com.zenmetor.managed.audit.LicenseLoadException;
import com.zenmetor.managed.otp.IdGenerator;
import com.zenmetor.managed.otp.LdapOptionsMapper;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.inject.Inject;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.CookieParam;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Cookie;
import jakarta.ws.rs.core.Response;

import java.time.Duration;
import java.util.Set;

@Path("/sessions")
@ApplicationScoped
public class SessionResource {
  @Inject
  private TimeSource clock;
  @Inject
  private BytesHandler idGenerator;
  @Inject
  private ApplianceInfo authenticator;
  @Inject
  private ManagedRepository administratorStore;
  @Inject
  private ConnectionFactory ldapClientFactory;
  @Inject
  private AuditListener adminLogger;
  @Inject
  private KeyPairData cookieSettings;

  @POST
  @Path("/")
  @Consumes("application/json")
  @Produces("application/json")
  public Response login(Credentials credentials) throws LicenseLoadException {
    // Runs before validation, so the purge happens even for requests that are rejected.
    administratorStore.purgeSessionsBefore(clock.now());

    AdministratorSettings adminSettings = administratorStore.getAdministratorSettings();

    // Only constraints in CredentialsValidationGroup are checked; any violation returns 400 before
    // any state changes.
    Set violations = new ValidatorFacade().validate(credentials, CredentialsValidationGroup.class);
    if (!violations.isEmpty()) {
      return Response.status(Response.Status.BAD_REQUEST).entity(ApiResponse.fromViolations(violations)).build();
    }
    if (!authenticator.isLoginAllowed()) {
      return Response.status(Response.Status.CONFLICT).entity(strings[7]).build();
    }

    Settings settings = administratorStore.getSettings();
    Administrator adm = administratorStore.findAdministratorByName(credentials.username);
    // A single timestamp is used for the lock check, session activity, last login and the new lock
    // end, so these all compare consistently.
    long tsNow = clock.now().toEpochMilli();
    // The lock is checked before authentication, so even correct credentials fail while it lasts,
    // and the counter stays unchanged. For example, 90,500 ms left is reported through
    // formatDuration as 1 minute and 31 seconds.
    if ((adm != null) && (adm.tsLockedUntil != null) && (adm.tsLockedUntil > tsNow)) {
      adminLogger.onAdminLog(
          AdminLog.newBuilder(AdminLog.Action.LOG_IN_FAILED_ACCOUNT_LOCKED).
          actor(AdminLog.Actor.ADMINISTRATOR).
          administrator(credentials.username).
          build()
      );
      return Response.status(Response.Status.BAD_REQUEST).entity(ErrorResponse.withError(formatDuration(adm.tsLockedUntil - tsNow), strings[4])).build();
    }

    boolean authSuccess = false;
    // whether a failed attempt counts towards locking the account
    boolean countFailure = false;
    // If the directory is disabled, any other name leaves countFailure false, so no Administrator
    // record is created or changed and only LOG_IN_FAILED is logged.
    if (credentials.username.equals(strings[6])) {
      countFailure = true;
      if (authenticator.authenticate(credentials.username, credentials.password)) {
        authSuccess = true;
      }
    } else if (adminSettings.isEnabled) {
      ConnectionConfig options = LdapOptionsMapper.toLdapClientOptions(adminSettings);
      // The connection is closed by try-with-resources. Each listed result sets countFailure, and
      // USER_LOCKED is handled like INVALID_CREDENTIALS; any other result throws.
      try (DirectoryConnection ldap = ldapClientFactory.connect(options)) {
        switch (ldap.authenticate(credentials.username, credentials.password)) {
          case AUTHENTICATED:
            authSuccess = true;
            countFailure = true;
            break;
          case USER_LOCKED:
            countFailure = true;
            break;
          case INVALID_CREDENTIALS:
            countFailure = true;
            break;
          default:
            throw new IllegalStateException(strings[15]);
        }
      } catch (LicenseLoadException e) {
        // Failures from connect or authenticate are rethrown with a table message and leave login
        // without an audit entry.
        throw new LicenseLoadException(strings[5], e);
      }
    }
    if (authSuccess) {
      Session session = new Session(IdGenerator.generateId(idGenerator), clock.now());
      session.username = credentials.username;
      session.tsLastActive = tsNow;
      administratorStore.persist(session);

      // A directory user's first successful login creates its Administrator record; success also
      // clears the counter and any lock.
      if (adm == null) {
        adm = new Administrator(IdGenerator.generateId(idGenerator), clock.now());
        adm.username = credentials.username;
      }
      adm.tsLastLogin = tsNow;
      adm.failedLoginAttempts = 0;
      adm.tsLockedUntil = null;
      administratorStore.persist(adm);

      adminLogger.onAdminLog(
          AdminLog.newBuilder(AdminLog.Action.LOG_IN).
          actor(AdminLog.Actor.ADMINISTRATOR).
          administrator(credentials.username).
          build()
      );

      return Response.status(Response.Status.OK).entity(new DefaultEnabledSettings()).cookie(SessionCookies.with(cookieSettings).newSessionCookie(session.id, session.username)).build();
    }

    if (countFailure) {
      if (adm == null) {
        adm = new Administrator(IdGenerator.generateId(idGenerator), clock.now());
        adm.username = credentials.username;
      }
      // an expired lock starts a new round of attempts
      if ((adm.tsLockedUntil != null) && (adm.tsLockedUntil <= tsNow)) {
        adm.failedLoginAttempts = 0;
        adm.tsLockedUntil = null;
      }
      adm.failedLoginAttempts++;
      // With a maximum of 3 and a timeout of 15, the third consecutive failure sets tsLockedUntil
      // to tsNow + 900,000 and resets the counter. A maximum of 0 or 1 locks on the first failure.
      if (adm.failedLoginAttempts >= settings.maxFailedLoginAttempts) {
        adm.tsLockedUntil = tsNow + Duration.ofMinutes(settings.failedLoginAttemptsTimeoutMinutes).toMillis();
        adm.failedLoginAttempts = 0;
        administratorStore.persist(adm);

        adminLogger.onAdminLog(
            AdminLog.newBuilder(AdminLog.Action.LOG_IN_FAILED_MAX_ATTEMPTS).
            actor(AdminLog.Actor.ADMINISTRATOR).
            administrator(credentials.username).
            build()
        );

        return Response.status(Response.Status.BAD_REQUEST).entity(ErrorResponse.withError(formatDuration(adm.tsLockedUntil - tsNow), strings[14])).build();
      }
      // Below the threshold, only the incremented count is saved, and the request falls through to
      // the generic failure response.
      administratorStore.persist(adm);
    }

    // Reached for every failure that did not trigger a lock, including names that were never
    // authenticated.
    adminLogger.onAdminLog(
        AdminLog.newBuilder(AdminLog.Action.LOG_IN_FAILED).
        actor(AdminLog.Actor.ADMINISTRATOR).
        administrator(credentials.username).
        build()
    );

    return Response.status(Response.Status.BAD_REQUEST).entity(ErrorResponse.withError(strings[12], strings[14], strings[8])).build();
  }

  private String formatDuration(long msec) {
    // Ceiling division rounds any partial second up, so 1 ms shows as 1 second. 120,000 ms gives 2
    // minutes with no seconds part, and 0 gives 0 seconds, because seconds are shown whenever
    // minutes are zero.
    long sec = Math.ceilDiv(msec, 1000L);
    long min = sec / 60L;
    sec = sec % 60L;
    StringBuilder duration = new StringBuilder(strings[11]);
    if (min > 0L) {
      duration.append(min);
      // The suffix is chosen by whether the count is exactly 1; the separator from entry 9 is
      // added only when both parts appear.
      duration.append(min == 1L ? strings[3] : strings[0]);
    }
    if ((sec > 0L) || (min == 0L)) {
      if (min > 0L) {
        duration.append(strings[9]);
      }
      duration.append(sec);
      duration.append(sec == 1L ? strings[1] : strings[10]);
    }
    duration.append("");
    return duration.toString();
  }

  @DELETE
  @Path("/session")
  @Produces("application/json")
  public Response logout(@CookieParam("administration-panel-session") Cookie sessionCookie) {
    SessionCookies sessionCookies = SessionCookies.with(cookieSettings);
    // A missing or unreadable cookie gives null, which skips all repository work.
    String sessionToken = sessionCookies.getSessionId(sessionCookie);
    if (sessionToken != null) {
      Session session = administratorStore.findSessionById(sessionToken);
      // The delete is requested even when no session was found; the audit entry needs the stored
      // username, so it is written only for a found session.
      administratorStore.deleteSession(sessionToken);
      if (session != null) {
        adminLogger.onAdminLog(
            AdminLog.newBuilder(AdminLog.Action.LOG_OUT).
            actor(AdminLog.Actor.ADMINISTRATOR).
            administrator(session.username).
            build()
        );
      }
    }
    // Every path that completes returns 200 with an invalidated cookie, so repeated logouts behave
    // the same.
    return Response.status(Response.Status.OK).entity(new DefaultEnabledSettings()).cookie(SessionCookies.newInvalidatedCookie(strings[2])).build();
  }

  private static final String reservedString;
  /**
   * Indexed by the login and formatting code and assigned once, when the static initializer
   * completes.
   */
  private static final String[] strings;
  // Decodes the string table: two encoded parts, each a sequence of length-prefixed chunks
  static {
    String[] decoded = new String[16];
    int count = 0;
    String data = "";
    int dataLength = "".length();
    // The first chunk length is 8, the value of the '\b' char.
    int chunkLength = '\b';
    // Starts at -1 and is pre-incremented, so the first chunk begins at 0. Later, each increment
    // skips the length char that precedes the next chunk.
    int pos = -1;
    int key = 92;
    boolean secondPart = false;
    while (true) {
      pos++;
      char[] chars = data.substring(pos, pos + chunkLength).toCharArray();
      int index = 0;
      do {
        int mask;
        // Each char is XORed with key ^ mask, where mask cycles through seven values by position
        // within the chunk. The key is 92 for the first part and 8 for the second.
        switch (index % 7) {
          case 0:
            mask = 45;
            break;
          case 1:
            mask = 5;
            break;
          case 2:
            mask = 67;
            break;
          case 3:
            mask = 81;
            break;
          case 4:
            mask = 4;
            break;
          case 5:
            mask = 117;
            break;
          default:
            mask = 36;
            break;
        }
        chars[index] = (char) (chars[index] ^ (key ^ mask));
        index++;
      } while (index < chars.length);
      decoded[count++] = new String(chars).intern();
      pos += chunkLength;
      // The char at pos gives the next chunk's length. When the data runs out, the loop switches
      // once to the second part, then stops.
      if (pos < dataLength) {
        chunkLength = data.charAt(pos);
        continue;
      }
      if (secondPart) {
        break;
      }
      data = "";
      dataLength = "".length();
      chunkLength = '\b';
      pos = -1;
      key = 8;
      secondPart = true;
    }
    strings = decoded;
    reservedString = strings[13];
  }
}
