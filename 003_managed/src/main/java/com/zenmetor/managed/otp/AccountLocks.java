/*
 * Clears an administrator's login lock by resetting the failed-attempt counter and the lock
 * expiry, persisting the administrator, then reporting a REMOVE_ADMINISTRATOR_ACCOUNT_LOCK entry
 * to the audit listener.
 */
package com.zenmetor.managed.otp;

import com.zenmetor.managed.audit.AuditListener;
import com.zenmetor.managed.audit.ManagedRepository;
import com.zenmetor.managed.f.AdminLog;
import com.zenmetor.managed.f.Administrator;

public final class AccountLocks {

  private AccountLocks() {
    throw new AssertionError();
  }

  public static void removeAccountLock(final ManagedRepository repository, final AuditListener auditListener, final Administrator administrator, final AdminLog.Actor adminLogActor, final String adminLogAdministrator) {
    administrator.failedLoginAttempts = 0;
    administrator.tsLockedUntil = null;

    // The persist runs before logging, so if persist throws, no audit entry is sent.
    repository.persist(administrator);

    final AdminLog logEntry = AdminLog
      .newBuilder(AdminLog.Action.REMOVE_ADMINISTRATOR_ACCOUNT_LOCK)
      .actor(adminLogActor)
      .administrator(adminLogAdministrator)
      .build();
    // userUsername is set after build and names the unlocked account, while administrator()
    // receives the adminLogAdministrator string passed in.
    logEntry.userUsername = administrator.username;

    auditListener.onAdminLog(logEntry);
  }
}
