/*
 * Decides a PolicyEffect for a login from two independent checks: the country its location
 * resolves to, and the speed implied by travelling from the user's last login point to the new
 * one. Each check returns ENFORCE when its feature is switched off in PolicySettings. Location
 * data comes only from the injected EntityLookup, and the velocity check also takes the current
 * time from the TimeSource. Instances are made through the static with factory and hold no mutable
 * state.
 */
package com.zenmetor.managed.otp;

import com.zenmetor.managed.audit.Coordinates;
import com.zenmetor.managed.audit.EntityLookup;
import com.zenmetor.managed.audit.TimeSource;
import com.zenmetor.managed.f.PolicySettings;
import com.zenmetor.managed.f.PolicySettings.PolicyEffect;
import com.zenmetor.managed.f.User;

import java.util.Optional;

import javax.measure.MetricPrefix;
import javax.measure.UnitConverter;

import org.geotools.referencing.GeodeticCalculator;

import tech.units.indriya.unit.Units;

public class GeoPolicyEvaluator {

    private final EntityLookup geoLocationService;
    private final TimeSource timeService;
	/**
	 * Kilometres are divided by this to give miles in the non-KPH branch, so 1609.34 km becomes
	 * 1000 miles.
	 */
	private final double MILE_PER_KILOMETER = 1.60934;

    private GeoPolicyEvaluator(final EntityLookup geoLocationService, final TimeSource timeService) {
        this.geoLocationService = geoLocationService;
        this.timeService = timeService;
    }

    public static GeoPolicyEvaluator with(final EntityLookup geoLocationService, final TimeSource timeService) {
        return new GeoPolicyEvaluator(geoLocationService, timeService);
    }

    /**
     * The statement is parsed again on every call. A display name missing from its country map
     * falls back to the no-match effect, while a location that yields no display name at all gets
     * the unknown effect.
     */
    public PolicyEffect getEffectForLocation(final String loc, final PolicySettings settings) {
        if (!settings.geoLocationEnabled) {
            return PolicyEffect.ENFORCE;
        }

        final Optional<String> locationOptional = this.geoLocationService.findDisplayName(loc);
        if (locationOptional.isPresent()) {
            return GeoStatement
                    .fromString(settings.geoLocationStatement)
                    .countryMap
                    .getOrDefault(locationOptional.get(), settings.geoLocationNoStatementMatchEffect);
        }
        return settings.geoLocationUnknownEffect;
    }

    public PolicyEffect getEffectForVelocity(final String loc, final User user, final PolicySettings settings) {
        if (!settings.geoVelocityEnabled) {
            return PolicyEffect.ENFORCE;
        }

        // Location of this login is unknown
        if (loc == null) {
            return settings.geoVelocityUnknownEffect;
        }

        // No previous login data
        if (user.locLastLogin == null || user.tsLastLogin == 0) {
            return PolicyEffect.ENFORCE;
        }

		GeodeticCalculator calc = new GeodeticCalculator();

		// The stored last-login location is read as latitude then longitude, so index 1 goes first
		// as the longitude GeodeticCalculator expects; fewer than two parts or a non-numeric part
		// throws.
		String[] userLoc = user.locLastLogin.split(",");
	
		calc.setStartingGeographicPoint(Double.parseDouble(userLoc[1]), Double.parseDouble(userLoc[0]));

        final Optional<Coordinates> locCoordinatesOptional = geoLocationService.findGroup(loc);
        // No coordinates data from the new login location
        if (!locCoordinatesOptional.isPresent()) {
            return settings.geoVelocityUnknownEffect;
        }

		Coordinates locCoordinates = locCoordinatesOptional.get();

		calc.setDestinationGeographicPoint(locCoordinates.getLongitude(), locCoordinates.getLatitude());

		final double distanceInMeters = calc.getOrthodromicDistance();
	
		UnitConverter unitConverter = Units.METRE.getConverterTo(MetricPrefix.KILO(Units.METRE));
	
		final double distanceInKilometers = unitConverter.convert(distanceInMeters);
        // Example: 1609.34 km covered in 2 hours is about 804.7 km/h in the KPH branch and 500 mph
        // in the other. A speed exactly equal to the maximum passes, since only a strictly greater
        // one returns the max-velocity effect.
        final Long timeElapsedMilliseconds = timeService.now().toEpochMilli() - user.tsLastLogin;
        // With no elapsed time the speed becomes infinite for any nonzero distance and so exceeds
        // the limit. A zero distance gives NaN instead, which never compares greater and falls
        // through to ENFORCE.
        final double hours = timeElapsedMilliseconds / (60.0 * 60 * 1000);
        // If preference is KILOMETER PER HOUR
        if (settings.geoVelocityMaxVelocityUnit == PolicySettings.GeoVelocityUnit.KPH) {
            if ((distanceInKilometers / hours) > settings.geoVelocityMaxVelocity.value) {
                return settings.geoVelocityMaxVelocityEffect;
            }
        } else {
            if (((distanceInKilometers / MILE_PER_KILOMETER) / hours) > settings.geoVelocityMaxVelocity.value) {
                return settings.geoVelocityMaxVelocityEffect;
            }
        }

        return PolicyEffect.ENFORCE;
    }

}
