/*
 * Records one identity administration or authentication event as a persisted audit entry: a
 * required Action plus optional lazy links to the user, application, tokens, passcode grid, group
 * and phone involved, with IP location text. Entries are assembled through the nested Builder,
 * obtained from newBuilder or the constructors. Setters that take an entity also copy its name,
 * username, serial number or number into a plain String field at call time, so that text no longer
 * follows later changes to the entity. build only checks that an action is set and hands back the
 * builder's single instance.
 */
package com.zenmetor.managed.f;

import com.zenmetor.managed.audit.IpLocation;

import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.ManyToOne;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Optional;
import java.util.Set;

/**
 * Captures identity administration events
 */
@Entity
public class UserLog extends ManagedEntity {
  /**
   * The Builder never assigns sequence, so it stays 0 unless set directly on the entity.
   */
  public int sequence;

  // Action
  @Enumerated(EnumType.STRING)
  public Action action;
  
  // User
  @ManyToOne(fetch = FetchType.LAZY)
  public User user;
  /**
   * Written by both user() and username(), so whichever of the two is called last decides the
   * stored value.
   */
  public String userUsername;


  /**
   * Kept as plain strings rather than a relation; authenticationUser fills both, while
   * authenticationUserId fills only the id and leaves the username as it was.
   */
  public String authenticationUserId;
  public String authenticationUserUsername;
  
  // Application
  @ManyToOne(fetch = FetchType.LAZY)
  public Application application;
  public String applicationName;
  
  // HardwareToken
  @ManyToOne(fetch = FetchType.LAZY)
  public HardwareToken hardwareToken;
  public String hardwareTokenSerialNumber;
  
  // SoftwareToken
  @ManyToOne(fetch = FetchType.LAZY)
  public SoftwareToken softwareToken;
  
  // PasscodeGrid
  @ManyToOne(fetch = FetchType.LAZY)
  public PasscodeGrid passcodeGrid;
  
  // User Groups
  @ManyToOne(fetch = FetchType.LAZY)
  public UserGroup userGroup;
  public String userGroupName;
  
  // Location
  public String ipAddress;
  /**
   * Holds "latitude,longitude" as text, for example latitude 48.85 and longitude 2.35 are stored
   * as "48.85,2.35".
   */
  public String locationCoordinates;
  public String locationCountry;
  public String locationDivision;
  public String locationCity;

  // U2F Token
  @ManyToOne(fetch = FetchType.LAZY)
  public U2FToken u2fToken;

  // Phone
  @ManyToOne(fetch = FetchType.LAZY)
  public Phone phone;
  public String phoneNumber;

  
  /**
   * Stored by constant name (EnumType.STRING), so renaming a constant stops existing rows from
   * mapping back, while reordering or inserting constants is harmless.
   */
  public enum Action {
    ADD_U2F_TOKEN,
    ADD_USER_TO_GROUP,
    APPROVE_REQUEST_BYPASS_CODE,
    APPROVE_REQUEST_EMAIL_OTP,
    APPROVE_REQUEST_HARDWARE_TOKEN_OTP,
    APPROVE_REQUEST_PASSCODE_GRID,
    APPROVE_REQUEST_REMEMBERED_DEVICE,
    APPROVE_REQUEST_SMS_OTP,
    APPROVE_REQUEST_SOFTWARE_TOKEN_OTP,
    APPROVE_REQUEST_U2F,
    ASSOCIATE_HARDWARE_TOKEN,
    ASSOCIATE_PASSCODE_GRID,
    ASSOCIATE_PHONE,
    ASSOCIATE_SOFTWARE_TOKEN,
    CREATE_BYPASS_CODE,
    CREATE_OFFLINE_BYPASS_CODES,
    CREATE_USER,
    DELETE_BYPASS_CODE,
    DELETE_OFFLINE_BYPASS_CODES,
    DELETE_USER,
    DISASSOCIATE_AUTHENTICATION_CLIENT,
    DISASSOCIATE_HARDWARE_TOKEN,
    DISASSOCIATE_PASSCODE_GRID,
    DISASSOCIATE_PHONE,
    DISASSOCIATE_SOFTWARE_TOKEN,
    EDIT_USER,
    ENROLLMENT_PORTAL_EMAIL_SENT,
    INVALID_APPROVE_ATTEMPT_BYPASS_CODE,
    INVALID_APPROVE_ATTEMPT_BYPASS_CODE_NOT_ENABLED,
    INVALID_APPROVE_ATTEMPT_DELEGATED_ACCESS,
    INVALID_APPROVE_ATTEMPT_DELEGATED_ACCESS_DISABLED,
    INVALID_APPROVE_ATTEMPT_GEO_LOCATION_DENIED,
    INVALID_APPROVE_ATTEMPT_GEO_VELOCITY_DENIED,
    INVALID_APPROVE_ATTEMPT_LICENSE_ISSUE,
    INVALID_APPROVE_ATTEMPT_OTP,
    INVALID_APPROVE_ATTEMPT_OTP_NOT_ENABLED,
    INVALID_APPROVE_ATTEMPT_PASSCODE_GRID,
    INVALID_APPROVE_ATTEMPT_PASSCODE_GRID_NOT_ENABLED,
    INVALID_APPROVE_ATTEMPT_REVOKED,
    INVALID_APPROVE_ATTEMPT_SUSPENDED,
    INVALID_APPROVE_ATTEMPT_TIME_DENIED,
    INVALID_APPROVE_ATTEMPT_U2F,
    INVALID_APPROVE_ATTEMPT_U2F_NOT_ENABLED,
    INVALID_APPROVE_ATTEMPT_ZERO_REMAINING_RETRIES,
    INVALID_REQUEST_EMAIL_OTP_REVOKED,
    INVALID_REQUEST_EMAIL_OTP_SUSPENDED,
    INVALID_REQUEST_PASSCODE_GRID_CHALLENGE_REVOKED,
    INVALID_REQUEST_PASSCODE_GRID_CHALLENGE_SUSPENDED,
    INVALID_REQUEST_SMS_OTP_REVOKED,
    INVALID_REQUEST_SMS_OTP_SUSPENDED,
    REMOVE_U2F_TOKEN,
    REMOVE_USER_FROM_GROUP,
    REQUEST_DELIVERABLE_OTP_FAILED_GEO_LOCATION_DENIED,
    REQUEST_DELIVERABLE_OTP_FAILED_GEO_VELOCITY_DENIED,
    REQUEST_EMAIL_OTP,
    REQUEST_SMS_OTP,
    RESET_USER_RETRY_LIMIT,
    REVOKE_USER,
    SUSPEND_USER,
    UNKNOWN_USER,
    UNKNOWN_USER_IFRAME,
    UNSUSPEND_USER,
    USER_REQUEST_DENIED_GEO_LOCATION,
    USER_REQUEST_DENIED_GEO_VELOCITY,
    USER_REQUEST_DENIED_REVOKED,
    USER_REQUEST_DENIED_SUSPENDED,
    USER_REQUEST_DENIED_TIME;

    /**
     * Unmodifiable, so callers cannot add to it; a new constant counts as an authentication action
     * only if listed here, and REQUEST_EMAIL_OTP, REQUEST_SMS_OTP and the administration actions
     * are deliberately absent.
     */
    private static final Set<Action> AUTHENTICATION_ACTIONS = Collections.unmodifiableSet(EnumSet.of(
      APPROVE_REQUEST_BYPASS_CODE,
      APPROVE_REQUEST_EMAIL_OTP,
      APPROVE_REQUEST_HARDWARE_TOKEN_OTP,
      APPROVE_REQUEST_PASSCODE_GRID,
      APPROVE_REQUEST_REMEMBERED_DEVICE,
      APPROVE_REQUEST_SMS_OTP,
      APPROVE_REQUEST_SOFTWARE_TOKEN_OTP,
      APPROVE_REQUEST_U2F,
      INVALID_APPROVE_ATTEMPT_BYPASS_CODE,
      INVALID_APPROVE_ATTEMPT_BYPASS_CODE_NOT_ENABLED,
      INVALID_APPROVE_ATTEMPT_DELEGATED_ACCESS,
      INVALID_APPROVE_ATTEMPT_DELEGATED_ACCESS_DISABLED,
      INVALID_APPROVE_ATTEMPT_GEO_LOCATION_DENIED,
      INVALID_APPROVE_ATTEMPT_GEO_VELOCITY_DENIED,
      INVALID_APPROVE_ATTEMPT_LICENSE_ISSUE,
      INVALID_APPROVE_ATTEMPT_OTP,
      INVALID_APPROVE_ATTEMPT_OTP_NOT_ENABLED,
      INVALID_APPROVE_ATTEMPT_PASSCODE_GRID,
      INVALID_APPROVE_ATTEMPT_PASSCODE_GRID_NOT_ENABLED,
      INVALID_APPROVE_ATTEMPT_REVOKED,
      INVALID_APPROVE_ATTEMPT_SUSPENDED,
      INVALID_APPROVE_ATTEMPT_TIME_DENIED,
      INVALID_APPROVE_ATTEMPT_U2F,
      INVALID_APPROVE_ATTEMPT_U2F_NOT_ENABLED,
      INVALID_APPROVE_ATTEMPT_ZERO_REMAINING_RETRIES,
      INVALID_REQUEST_EMAIL_OTP_REVOKED,
      INVALID_REQUEST_EMAIL_OTP_SUSPENDED,
      INVALID_REQUEST_PASSCODE_GRID_CHALLENGE_REVOKED,
      INVALID_REQUEST_PASSCODE_GRID_CHALLENGE_SUSPENDED,
      INVALID_REQUEST_SMS_OTP_REVOKED,
      INVALID_REQUEST_SMS_OTP_SUSPENDED,
      REQUEST_DELIVERABLE_OTP_FAILED_GEO_LOCATION_DENIED,
      REQUEST_DELIVERABLE_OTP_FAILED_GEO_VELOCITY_DENIED,
      UNKNOWN_USER,
      UNKNOWN_USER_IFRAME,
      USER_REQUEST_DENIED_GEO_LOCATION,
      USER_REQUEST_DENIED_GEO_VELOCITY,
      USER_REQUEST_DENIED_REVOKED,
      USER_REQUEST_DENIED_SUSPENDED,
      USER_REQUEST_DENIED_TIME));

    /**
     * Returns the shared unmodifiable set itself, with no copy per call.
     */
    public static Set<Action> getAuthenticationActions() {
      return AUTHENTICATION_ACTIONS;
    }

    /**
     * Delegates to ManagedEntity.byName over every constant; how an unmatched name is handled is
     * up to that method.
     */
    public static Action fromString(String name) {
      return ManagedEntity.byName(values(), name);
    }
  }

  public static UserLog.Builder newBuilder(Action action) {
    return new UserLog.Builder(action);
  }
  
  /**
   * Builder for audit entry instances
   */
  public static class Builder {
    /**
     * One entry per builder: every setter mutates this object and build returns it, so setter
     * calls made after build still change the returned entry.
     */
    UserLog userLog = new UserLog();
    
    public Builder() {
    }
    
    public Builder(Action action) {
      this();
      this.userLog.action = action;
    }
    
    public Builder action(Action action) {
      this.userLog.action = action;
      return this;
    }
    
    /**
     * The argument is dereferenced, so a null user throws NullPointerException; the same holds for
     * application, hardwareToken, userGroup and phone below.
     */
    public Builder user(User user) {
      this.userLog.user = user;
      this.userLog.userUsername = user.username;
      return this;
    }
    
    /**
     * Takes only the id and username strings and does not link the entity.
     */
    public Builder authenticationUser(User user) {
      this.userLog.authenticationUserId = user.id;
      this.userLog.authenticationUserUsername = user.username;
      return this;
    }
    
    public Builder authenticationUserId(String authenticationUserId) {
      this.userLog.authenticationUserId = authenticationUserId;
      return this;
    }
    
    public Builder application(Application application) {
      this.userLog.application = application;
      this.userLog.applicationName = application.name;
      return this;
    }
    
    public Builder hardwareToken(HardwareToken hardwareToken) {
      this.userLog.hardwareToken = hardwareToken;
      this.userLog.hardwareTokenSerialNumber = hardwareToken.serialNumber;
      return this;
    }
    
    /**
     * Stores the relation only; unlike the setters above, no descriptive text is copied for
     * software tokens, passcode grids or U2F tokens.
     */
    public Builder softwareToken(SoftwareToken softwareToken) {
      this.userLog.softwareToken = softwareToken;
      return this;
    }
    
    public Builder passcodeGrid(PasscodeGrid passcodeGrid) {
      this.userLog.passcodeGrid = passcodeGrid;
      return this;
    }
    
    public Builder userGroup(UserGroup userGroup) {
      this.userLog.userGroup = userGroup;
      this.userLog.userGroupName = userGroup.name;
      return this;
    }

    /**
     * Sets the username text without linking a User, and a later user() call overwrites it.
     */
    public Builder username(String userUsername) {
      this.userLog.userUsername = userUsername;
      return this;
    }

    public Builder u2fToken(U2FToken u2fToken) {
      this.userLog.u2fToken = u2fToken;
      return this;
    }

    public Builder phone(Phone phone) {
      this.userLog.phone = phone;
      this.userLog.phoneNumber = phone.number;
      return this;
    }

    /**
     * An empty Optional leaves all six location fields null, whereas a null Optional throws
     * NullPointerException when isPresent is called.
     */
    public Builder location(Optional<IpLocation> location) {
      if (location.isPresent()) {
        this.userLog.ipAddress = location.get().ipAddress;
        // Missing coordinates yield null rather than text, while address, country, division and
        // city are still copied.
        this.userLog.locationCoordinates = location.get().coordinates == null ? null : (
          location.get().coordinates.getLatitude() +
          "," +
          location.get().coordinates.getLongitude()
        );
        this.userLog.locationCountry = location.get().country;
        this.userLog.locationDivision = location.get().division;
        this.userLog.locationCity = location.get().city;
      }
      return this;
    }
    
    public UserLog build() {
      // Reached when the no-argument constructor is used and action() is never called, or when a
      // null action was passed; the exception carries no message.
      if (this.userLog.action == null) {
        throw new IllegalStateException();
      }
      
      return this.userLog;
    }
  }
}
