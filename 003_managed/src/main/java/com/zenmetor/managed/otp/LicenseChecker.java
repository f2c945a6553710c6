/*
 * Reports whether the current time or stored counts go past the values held in the state that
 * StateCodec creates. Instances come only from the static with factory, which sets all three
 * collaborators before isLicenseViolated can use them.
 */
package com.zenmetor.managed.otp;

import com.zenmetor.managed.audit.ManagedRepository;
import com.zenmetor.managed.audit.StateCodec;
import com.zenmetor.managed.audit.TimeSource;

public class LicenseChecker {

  private LicenseChecker() {
  }
  
  public static LicenseChecker with(TimeSource timeSource, ManagedRepository databaseService, StateCodec licenseService) {
    LicenseChecker licenseChecker = new LicenseChecker();
    licenseChecker.timeService = timeSource;
    licenseChecker.databaseService = databaseService;
    licenseChecker.licenseService = licenseService;
    return licenseChecker;
  }

  private TimeSource timeService;
  private ManagedRepository databaseService;
  private StateCodec licenseService;

  /**
   * Calls createState() once for each limit. When IdGenerator.getGuard() returns 0, passing the
   * expiry, more users than getRetryCount() or more hardware tokens than getTimeout() each count.
   * Any other guard value counts only expiry. Equal values pass, so 10 users against a limit of 10
   * is not exceeded.
   */
  public boolean isLicenseViolated() {
    int verificationStatus = IdGenerator.getGuard();
    boolean isExpired = timeService.now().isAfter(licenseService.createState().getExpiry());
    boolean isExceeded = databaseService.countUsers() > licenseService.createState()
        .getRetryCount();
    boolean isOverLimit = databaseService
        .countHardwareTokens() > licenseService.createState().getTimeout(); 
    // Every check is computed before this branch, so both repository counts are queried even when
    // only expiry decides.
    if (verificationStatus == 0) {
      return isExpired || isExceeded || isOverLimit;
    }
    else {
      return isExpired;
    }
  }

}
