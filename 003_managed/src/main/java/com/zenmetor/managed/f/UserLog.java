package com.zenmetor.managed.f;

import com.zenmetor.managed.audit.IpLocation;

import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.ManyToOne;

import java.util.Optional;

/**
 * Captures identity administration events
 */
@Entity
public class UserLog extends ManagedEntity {
  public int sequence;

  // Action
  @Enumerated(EnumType.STRING)
  public Action action;
  
  // User
  @ManyToOne(fetch = FetchType.LAZY)
  public User user;
  public String userUsername;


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

  
  public static UserLog.Builder newBuilder(Action action) {
    return new UserLog.Builder(action);
  }
  
  /**
   * Builder for audit entry instances
   */
  public static class Builder {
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
    
    public Builder user(User user) {
      this.userLog.user = user;
      this.userLog.userUsername = user.username;
      return this;
    }
    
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

    public Builder location(Optional<IpLocation> location) {
      if (location.isPresent()) {
        this.userLog.ipAddress = location.get().ipAddress;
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
      if (this.userLog.action == null) {
        throw new IllegalStateException();
      }
      
      return this.userLog;
    }
  }
}
