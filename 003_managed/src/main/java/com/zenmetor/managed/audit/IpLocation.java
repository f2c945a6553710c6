/*
 * A plain mutable holder; all fields are public, and none is checked or given a default.
 */
package com.zenmetor.managed.audit;

/**
 * Where an IP address is, as far as the geo-IP data knows; coordinates may be null.
 */
public class IpLocation {
  public String ipAddress;
  public Coordinates coordinates;
  public String country;
  public String division;
  public String city;
}
