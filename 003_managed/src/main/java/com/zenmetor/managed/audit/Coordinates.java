/*
 * An immutable latitude and longitude pair in degrees, set once in the constructor and read
 * through getters; no range is checked.
 */
package com.zenmetor.managed.audit;

/**
 * A point on the globe in degrees.
 */
public class Coordinates {
  private final double latitude;
  private final double longitude;

  public Coordinates(double latitude, double longitude) {
    this.latitude = latitude;
    this.longitude = longitude;
  }

  public double getLatitude() {
    return latitude;
  }

  public double getLongitude() {
    return longitude;
  }
}
