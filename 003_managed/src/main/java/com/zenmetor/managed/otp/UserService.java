/*
 * Manages user accounts against a ManagedRepository: creation under a user-count limit, state
 * changes among INACTIVE, PENDING, ACTIVE, SUSPENDED and REVOKED, revocation and deletion. Most
 * changes are mirrored to an AuditListener as a UserLog plus an AdminLog carrying the actor and
 * administrator id; pendUser, activateUser and the deprecated createUser write no logs. deleteUser
 * builds on revokeUser, which builds on disassociateAuthenticationMethods. Stages may reload the
 * user from the repository, so later steps work on whichever instance was loaded last.
 */
package com.zenmetor.managed.otp;

import com.zenmetor.managed.audit.AuditListener;
import com.zenmetor.managed.audit.BytesHandler;
import com.zenmetor.managed.audit.ManagedRepository;
import com.zenmetor.managed.audit.StateCodec;
import com.zenmetor.managed.audit.TimeSource;
import com.zenmetor.managed.f.AdminLog;
import com.zenmetor.managed.f.AuthenticationClient;
import com.zenmetor.managed.f.BypassCode;
import com.zenmetor.managed.f.HardwareToken;
import com.zenmetor.managed.f.PasscodeGrid;
import com.zenmetor.managed.f.Phone;
import com.zenmetor.managed.f.SoftwareToken;
import com.zenmetor.managed.f.U2FToken;
import com.zenmetor.managed.f.User;
import com.zenmetor.managed.f.UserEnrollment;
import com.zenmetor.managed.f.UserGroup;
import com.zenmetor.managed.f.UserLog;

import java.util.HashSet;
import java.util.List;

public final class UserService {

  private UserService() {
    throw new AssertionError();
  }

  /**
   * Older creation path with the same limit check but the other message. It leaves groups,
   * bypassCodes and phones unset and writes no audit log.
   */
  @Deprecated
  public static User createUser(ManagedRepository repository, BytesHandler bytesHandler, TimeSource timeSource, StateCodec licensing, String username, String name, String email) throws UserLimitException {
    try {
      long existingUserCount = repository.countUsers();
      if (existingUserCount >= licensing.createState().getRetryCount()) {
        throw new UserLimitException(messages[1]);
      }
    } catch (final UserLimitException ex) {
      throw ex;
    }

    User user = new User(IdGenerator.generateId(bytesHandler), timeSource.now());
    user.username = username.trim();
    user.name = name;
    user.email = email;
    user.state = User.State.INACTIVE;
    user.retryCount = 0;
    user.tsCreated = timeSource.now().toEpochMilli();

    repository.persist(user);

    return user;
  }

  /**
   * Creates an INACTIVE user with empty collections. It logs CREATE_USER both as a user entry and
   * as an admin entry naming adminId as an ADMINISTRATOR actor. UserLimitException is thrown
   * before any write happens.
   */
  public static User createUser(ManagedRepository repository, BytesHandler bytesHandler, TimeSource timeSource, StateCodec licensing, AuditListener auditListener, String adminId, String username, String name, String email) throws UserLimitException {
    try {
      final long existingUserCount = repository.countUsers();
      // The limit is getRetryCount of a newly created licensing state. With a limit of 10, 10
      // existing users gives 10 >= 10 and throws, while 9 users lets creation continue.
      if (existingUserCount >= licensing.createState().getRetryCount()) {
        throw new UserLimitException(messages[0]);
      }
    } catch (final UserLimitException ex) {
      throw ex;
    }

    // now() is read twice, here and for tsCreated, so the two times may differ slightly; trim()
    // throws NullPointerException on a null username.
    final User user = new User(IdGenerator.generateId(bytesHandler), timeSource.now());
    user.username = username.trim();
    user.name = name;
    user.email = email;
    user.state = User.State.INACTIVE;
    user.retryCount = 0;
    // Collections start as empty sets rather than null, unlike the deprecated overload.
    user.groups = new HashSet<>();
    user.bypassCodes = new HashSet<>();
    user.phones = new HashSet<>();
    user.tsCreated = timeSource.now().toEpochMilli();

    repository.persist(user);

    // Logs are sent only after persist, so if persist throws, no CREATE_USER entry is written.
    auditListener.onUserLog(UserLog.newBuilder(UserLog.Action.CREATE_USER).user(user).build());
    auditListener.onAdminLog(AdminLog.newBuilder(AdminLog.Action.CREATE_USER).actor(AdminLog.Actor.ADMINISTRATOR).administrator(adminId).user(user).build());

    return user;
  }

  /**
   * Removes or unlinks the user's login methods in a fixed order: enrollment, bypass codes,
   * passcode grid, software token, U2F token, then hardware token. It returns the user instance as
   * last reloaded, which callers must use in place of the one they passed in.
   */
  private static User disassociateAuthenticationMethods(ManagedRepository repository, AuditListener auditListener, User user, AdminLog.Actor actor, String adminId) {
    // The enrollment is removed without any log entry.
    final UserEnrollment enrollment = repository.findUserEnrollmentByUser(user);
    if (enrollment != null) {
      repository.remove(enrollment);
    }

    // Each bypass code gets its own pair of DELETE_BYPASS_CODE entries, so three codes produce six
    // listener calls.
    for (final BypassCode code : repository.findBypassCodesByUser(user.id)) {
      repository.remove(code);
      auditListener.onUserLog(UserLog.newBuilder(UserLog.Action.DELETE_BYPASS_CODE).user(user).build());
      auditListener.onAdminLog(AdminLog.newBuilder(AdminLog.Action.DELETE_BYPASS_CODE).actor(actor).administrator(adminId).user(user).build());
    }

    final PasscodeGrid passcodeGrid = repository.findPasscodeGridByUser(user);
    if (passcodeGrid != null) {
      // The user's reference is cleared before the grid is removed, then flush and reload give the
      // later steps a fresh instance. The software and U2F token steps repeat this pattern.
      user.passcodeGrid = null;
      repository.remove(passcodeGrid);

      repository.flush();
      user = repository.findUserByUsername(user.id);

      auditListener.onUserLog(UserLog.newBuilder(UserLog.Action.DISASSOCIATE_PASSCODE_GRID).user(user).build());
      auditListener.onAdminLog(AdminLog.newBuilder(AdminLog.Action.DISASSOCIATE_PASSCODE_GRID).actor(actor).user(user).administrator(adminId).build());
    }

    final SoftwareToken softwareToken = repository.findSoftwareTokenByUser(user);
    if (softwareToken != null) {
      user.softwareToken = null;
      repository.remove(softwareToken);

      repository.flush();
      user = repository.findUserByUsername(user.id);

      auditListener.onUserLog(UserLog.newBuilder(UserLog.Action.DISASSOCIATE_SOFTWARE_TOKEN).user(user).build());
      auditListener.onAdminLog(AdminLog.newBuilder(AdminLog.Action.DISASSOCIATE_SOFTWARE_TOKEN).actor(actor).administrator(adminId).user(user).build());
    }

    final U2FToken u2FToken = repository.findU2FTokenByUserId(user.id);
    if (u2FToken != null) {
      user.u2fToken = null;
      repository.remove(u2FToken);

      repository.flush();
      user = repository.findUserByUsername(user.id);

      auditListener.onUserLog(UserLog.newBuilder(UserLog.Action.REMOVE_U2F_TOKEN).user(user).build());
      auditListener.onAdminLog(AdminLog.newBuilder(AdminLog.Action.REMOVE_U2F_TOKEN).actor(actor).administrator(adminId).user(user).build());
    }

    // Hardware tokens are kept, not removed: only their user link is cleared before the token is
    // persisted, and both logs carry the token. No flush or reload follows this step.
    final HardwareToken hardwareToken = repository.findHardwareTokenByName(user.id);
    if (hardwareToken != null) {
      hardwareToken.user = null;
      repository.persist(hardwareToken);

      auditListener.onUserLog(UserLog.newBuilder(UserLog.Action.DISASSOCIATE_HARDWARE_TOKEN).user(user).hardwareToken(hardwareToken).build());
      auditListener.onAdminLog(AdminLog.newBuilder(AdminLog.Action.DISASSOCIATE_HARDWARE_TOKEN).actor(actor).user(user).hardwareToken(hardwareToken).administrator(adminId).build());
    }

    return user;
  }

  /**
   * Strips every authentication method and phone link, then marks the user REVOKED. On an already
   * revoked user the removals and phone unlinking still run, but no REVOKE_USER log and no final
   * persist happen.
   */
  public static void revokeUser(ManagedRepository repository, AuditListener auditListener, User user, AdminLog.Actor actor, String adminId) {
    // The local user is replaced by the possibly reloaded instance, and every later step here
    // works on that instance.
    user = disassociateAuthenticationMethods(repository, auditListener, user, actor, adminId);

    // Each phone found by the repository drops this user from its users set, is persisted, and is
    // logged as a DISASSOCIATE_PHONE pair.
    for (final Phone phone : repository.findPhonesByUser(user)) {
      phone.users.remove(user);
      repository.persist(phone);
      auditListener.onUserLog(UserLog.newBuilder(UserLog.Action.DISASSOCIATE_PHONE).user(user).phone(phone).build());
      auditListener.onAdminLog(AdminLog.newBuilder(AdminLog.Action.DISASSOCIATE_PHONE).actor(actor).administrator(adminId).user(user).phone(phone).build());
    }

    if (user.state == User.State.REVOKED) return;

    user.state = User.State.REVOKED;
    auditListener.onUserLog(UserLog.newBuilder(UserLog.Action.REVOKE_USER).user(user).build());
    auditListener.onAdminLog(AdminLog.newBuilder(AdminLog.Action.REVOKE_USER).actor(actor).administrator(adminId).user(user).build());

    repository.persist(user);
  }

  /**
   * Only a user that is neither REVOKED nor SUSPENDED changes. For example, an ACTIVE user becomes
   * SUSPENDED with two log entries, and a second call returns without logging.
   */
  public static void suspendUser(ManagedRepository repository, AuditListener auditListener, User user, AdminLog.Actor actor, String adminId) {
    if (user.state == User.State.REVOKED) return;
    if (user.state == User.State.SUSPENDED) return;

    user.state = User.State.SUSPENDED;
    auditListener.onUserLog(UserLog.newBuilder(UserLog.Action.SUSPEND_USER).user(user).build());
    auditListener.onAdminLog(AdminLog.newBuilder(AdminLog.Action.SUSPEND_USER).actor(actor).administrator(adminId).user(user).build());

    repository.persist(user);
  }

  /**
   * Only a SUSPENDED user changes, and it always goes to PENDING, so a user suspended while ACTIVE
   * comes back PENDING.
   */
  public static void unsuspendUser(ManagedRepository repository, AuditListener auditListener, User user, AdminLog.Actor actor, String adminId) {
    if (user.state != User.State.SUSPENDED) return;

    user.state = User.State.PENDING;
    auditListener.onUserLog(UserLog.newBuilder(UserLog.Action.UNSUSPEND_USER).user(user).build());
    auditListener.onAdminLog(AdminLog.newBuilder(AdminLog.Action.UNSUSPEND_USER).actor(actor).administrator(adminId).user(user).build());

    repository.persist(user);
  }

  /**
   * Moves a user to PENDING without logging. Any state other than the three skipped below,
   * INACTIVE for instance, becomes PENDING.
   */
  public static void pendUser(ManagedRepository repository, User user) {
    // If we are suspended don't unsuspend automatically
    if (user.state == User.State.SUSPENDED) return;
    // If we are pending there is nothing to be done
    if (user.state == User.State.PENDING) return;
    // Active users stay active
    if (user.state == User.State.ACTIVE) return;

    user.state = User.State.PENDING;

    repository.persist(user);
  }

  public static void activateUser(ManagedRepository repository, User user) {
    // Sets ACTIVE whatever the current state is, and writes no log.
    user.state = User.State.ACTIVE;

    repository.persist(user);
  }

  /**
   * Revokes the user, then clears sessions, login state and U2F requests, and removes the
   * authentication client. It then drops group and phone links, removes the user and flushes. The
   * user comes first in the parameter list here, unlike the other methods.
   */
  public static void deleteUser(User user, ManagedRepository repository, AuditListener auditListener, AdminLog.Actor actor, String adminId) {
    revokeUser(repository, auditListener, user, actor, adminId);

    // These calls use the user passed to deleteUser, not the instance revokeUser may have reloaded
    // internally.
    repository.revokeUserSessions(user);
    repository.clearUserLoginState(user);

    repository.deleteU2FAssertionRequests(user);
    repository.deleteU2FRegistrationRequests(user);

    final AuthenticationClient authenticationClient = repository.findAuthenticationClientByUser(user);
    if (authenticationClient != null) {
      repository.remove(authenticationClient);
      auditListener.onUserLog(UserLog.newBuilder(UserLog.Action.DISASSOCIATE_AUTHENTICATION_CLIENT).user(user).build());
      auditListener.onAdminLog(AdminLog.newBuilder(AdminLog.Action.DISASSOCIATE_AUTHENTICATION_CLIENT).actor(actor).user(user).administrator(adminId).build());
    }

    // Reloads the user by id before its groups and phones are read.
    user = repository.findUserByUsername(user.id);

    // List.copyOf snapshots groups before each group drops the user; it throws
    // NullPointerException if groups is null or contains a null.
    for (final UserGroup userGroup : List.copyOf(user.groups)) {
      userGroup.users.remove(user);
      repository.persist(userGroup);
      auditListener.onUserLog(UserLog.newBuilder(UserLog.Action.REMOVE_USER_FROM_GROUP).user(user).userGroup(userGroup).build());
      auditListener.onAdminLog(AdminLog.newBuilder(AdminLog.Action.REMOVE_USER_FROM_GROUP).actor(actor).administrator(adminId).user(user).userGroup(userGroup).build());
    }

    // A second pass, over the reloaded user's own phone set; each phone listed there is unlinked,
    // persisted and logged as DISASSOCIATE_PHONE again.
    for (final Phone phone : user.phones) {
      phone.users.remove(user);
      repository.persist(phone);
      auditListener.onUserLog(UserLog.newBuilder(UserLog.Action.DISASSOCIATE_PHONE).user(user).phone(phone).build());
      auditListener.onAdminLog(AdminLog.newBuilder(AdminLog.Action.DISASSOCIATE_PHONE).actor(actor).administrator(adminId).user(user).phone(phone).build());
    }

    // The DELETE_USER logs are built and sent while the user still exists in the repository,
    // before remove.
    auditListener.onUserLog(UserLog.newBuilder(UserLog.Action.DELETE_USER).user(user).build());
    auditListener.onAdminLog(AdminLog.newBuilder(AdminLog.Action.DELETE_USER).actor(actor).administrator(adminId).user(user).build());

    repository.remove(user);

    // flush pushes the removal and all earlier writes to the store before the method returns.
    repository.flush();
  }

  /**
   * Messages for UserLimitException: the current createUser uses index 0 and the deprecated one
   * uses index 1.
   */
  private static final String[] messages;

  // Decodes the packed message strings
  static {
    // Fills messages at class initialisation. The first chunk length is given directly, and later
    // lengths come from the char before each chunk. Each char is XORed with 45 ^ key, where key
    // cycles through seven values by position, and two slots exist.
    final String[] decoded = new String[2];
    int count = 0;
    final String packed = "";
    final int packedLength = packed.length();
    char chunkLength = '\u001c';
    int offset = -1;
    while (true) {
      offset++;
      final char[] chars = packed.substring(offset, offset + chunkLength).toCharArray();
      int index = 0;
      do {
        final int key;
        switch (index % 7) {
          case 0:
            key = 116;
            break;
          case 1:
            key = 93;
            break;
          case 2:
            key = 45;
            break;
          case 3:
            key = 7;
            break;
          case 4:
            key = 81;
            break;
          case 5:
            key = 82;
            break;
          default:
            key = 6;
            break;
        }
        chars[index] = (char) (chars[index] ^ (45 ^ key));
        index++;
      } while (index < chars.length);
      decoded[count++] = new String(chars).intern();
      offset += chunkLength;
      if (offset >= packedLength) {
        break;
      }
      chunkLength = packed.charAt(offset);
    }
    messages = decoded;
  }
}
