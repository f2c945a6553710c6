/*
 * Validates the convertible fields of a PolicySettingsDto, adds one violation per bad field and
 * returns false if any check fails. Each section is checked only when its feature flag is set, so
 * values of disabled features are never read. It is not itself a ConstraintValidator; the caller
 * passes in its own context.
 */
package com.zenmetor.managed.validation2;

import com.zenmetor.managed.audit.TimeSource;
import com.zenmetor.managed.dto.PolicySettingsDto;
import com.zenmetor.managed.f.PolicySettings;
import com.zenmetor.managed.otp.WeeklySchedule;

import jakarta.validation.ConstraintValidatorContext;

/**
 * The policy-settings check shared by the policy validators: every value the policy mapping
 * converts (logo type, geo effects and velocity, time policy zone, schedule and effect) must
 * convert. The caller has already disabled the default violation.
 */
public class TimeWindowValidator {

    /**
     * Supplies the time zones a policy may name.
     */
    private final TimeSource timeService;

    public TimeWindowValidator(TimeSource timeService) {
        this.timeService = timeService;
    }

    public boolean isValid(PolicySettingsDto dto, ConstraintValidatorContext context) {
        // The logo type is checked whatever flags are set; a null from fromString marks a value
        // that did not convert.
        boolean valid = check(context, PolicySettings.IframeLogoType.fromString(dto.iframeLogoType) != null, "iframeLogoType", "Logo type is invalid");
        if (dto.geoLocationEnabled) {
            valid &= check(context, PolicySettings.PolicyEffect.fromString(dto.geoLocationNoStatementMatchEffect) != null, "geoLocationNoStatementMatchEffect", "Effect is invalid");
            valid &= check(context, PolicySettings.PolicyEffect.fromString(dto.geoLocationUnknownEffect) != null, "geoLocationUnknownEffect", "Effect is invalid");
        }
        if (dto.geoVelocityEnabled) {
            // Velocity goes through fromValue rather than fromString, but null still means the
            // value did not convert.
            valid &= check(context, PolicySettings.GeoVelocity.fromValue(dto.geoVelocityMaxVelocity) != null, "geoVelocityMaxVelocity", "Maximum velocity is invalid");
            valid &= check(context, PolicySettings.GeoVelocityUnit.fromString(dto.geoVelocityMaxVelocityUnit) != null, "geoVelocityMaxVelocityUnit", "Velocity unit is invalid");
            valid &= check(context, PolicySettings.PolicyEffect.fromString(dto.geoVelocityMaxVelocityEffect) != null, "geoVelocityMaxVelocityEffect", "Effect is invalid");
            valid &= check(context, PolicySettings.PolicyEffect.fromString(dto.geoVelocityUnknownEffect) != null, "geoVelocityUnknownEffect", "Effect is invalid");
        }
        if (dto.timePolicyEnabled) {
            // Matches the zone ID exactly, so the zone must be spelled, case included, as
            // availableZones lists it.
            valid &= check(context, timeService.availableZones().stream().anyMatch(tz -> tz.getID().equals(dto.timePolicyTimeZone)), "timePolicyTimeZone", "Time zone is invalid");
            valid &= check(context, PolicySettings.PolicyEffect.fromString(dto.timePolicyNoStatementMatchEffect) != null, "timePolicyNoStatementMatchEffect", "Effect is invalid");
            try {
                // The parsed schedule is discarded; only whether parsing throws
                // IllegalArgumentException matters, and other exception types propagate.
                WeeklySchedule.fromString(dto.timePolicyStatement);
            } catch (IllegalArgumentException e) {
                // Plain assignment instead of &= still yields false, because check returns its
                // false argument.
                valid = check(context, false, "timePolicyStatement", "Time policy is invalid");
            }
        }
        return valid;
    }

    private static boolean check(ConstraintValidatorContext context, boolean ok, String field, String message) {
        if (!ok) {
            context.buildConstraintViolationWithTemplate(message).addPropertyNode(field).addConstraintViolation();
        }
        return ok;
    }
}
