package com.zenmetor.managed.f;

import jakarta.persistence.Entity;
import jakarta.persistence.OneToOne;

import java.time.Instant;

/**
 * An object associated with access tokens used when self-enrolling users
 */
@Entity
public class UserSelfEnrollment extends ManagedEntity {
  public static final int OTP_SEED_SIZE = 20;
  
  @OneToOne
  public User user;

  public boolean hasEnrolledAuthenticationClient;

  public String softwareTokenSeed;
  public String passcodeGridGrid;
  public String passcodeGridSerialNumber;
  public Long   passcodeGridTsExpiration;
  public String passcodeGridChallenge;

  // Fields to store an authentication client to be enrolled
  public String authenticationClientActivationCode;


  public UserSelfEnrollment(String id, Instant now) {
    super(id, now);
  }

  public UserSelfEnrollment() {
  }
}
