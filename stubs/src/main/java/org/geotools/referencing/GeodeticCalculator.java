/*
 * Keeps a start point and a destination point and measures the geodesic between them on WGS84.
 * Unlike GeoTools, which refuses an out-of-range latitude, this stub never checks the coordinates.
 */
package org.geotools.referencing;

import net.sf.geographiclib.Geodesic;

/**
 * Stand-in for GeoTools' GeodeticCalculator (GeoTools is not on Maven Central): only the members
 * otp/GeoPolicyEvaluator calls. The distance on the WGS84 ellipsoid comes from GeographicLib.
 */
public class GeodeticCalculator {

    private double startLongitude;
    private double startLatitude;
    private double destinationLongitude;
    private double destinationLatitude;

    public void setStartingGeographicPoint(double longitude, double latitude) {
        this.startLongitude = longitude;
        this.startLatitude = latitude;
    }

    public void setDestinationGeographicPoint(double longitude, double latitude) {
        this.destinationLongitude = longitude;
        this.destinationLatitude = latitude;
    }

    /**
     * The shortest distance between the starting and the destination point, in metres.
     */
    public double getOrthodromicDistance() {
        return Geodesic.WGS84.Inverse(startLatitude, startLongitude, destinationLatitude, destinationLongitude).s12;
    }
}
